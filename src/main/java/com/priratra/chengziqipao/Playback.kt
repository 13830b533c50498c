package com.priratra.chengziqipao

import android.app.Service
import android.content.Intent
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope

// Owns the app's audio player.
class PlayerHolder {
    val player: Player? = TODO()
    // Plays the episode's sourcePageUrl from positionMs.
    fun play(episode: Episode, positionMs: Long): Unit = TODO()
    fun stop(): Unit = TODO()
    // The current item's duration in ms, 0 when unknown.
    fun duration(): Long = TODO()
}

object PlaybackSession {
    // Ends the text listening session, so audio and text do not play together.
    fun reset(): Unit = TODO()
}

data class ReaderProgress(val episodeId: Long?, val charOffset: Int?, val savedOffset: Int?)

// Reads a text aloud on the device (text to speech), and keeps each book's progress.
object ReaderSession {
    fun start(summary: BookSummary, episodes: List<Episode>, index: Int, text: String, offset: Int): Unit = TODO()
    fun stop(): Unit = TODO()
    fun progressFor(bookId: Int): ReaderProgress? = TODO()
}

data class PlaybackRequest(val summary: BookSummary, val episodes: List<Episode>, val index: Int, val text: String, val offset: Int)

// Runs text listening in the background while it is started; registers itself with PlaybackHub.
class PlaybackService : Service() {
    override fun onBind(intent: Intent?) = null
    fun play(request: PlaybackRequest): Unit = TODO()
}

object PlaybackHub {
    var service: PlaybackService? = null
    val scope: CoroutineScope = TODO()
    // Puts a source-page book at the top of the history (page: the reader page reached).
    fun recordHistory(url: String, title: String, coverUrl: String, page: Int, intro: String, episodeTitle: String?, episodeUrl: String?): Unit = TODO()
}

// Kind 2: hands the request to the playback service.
internal class PlaybackDispatchTask(
    private val service: PlaybackService,
    private val request: PlaybackRequest,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit = TODO()
}
