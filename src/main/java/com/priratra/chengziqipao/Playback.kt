/*
 * Plays book audio through one device Player and reads text books aloud with Android's
 * TextToSpeech, saving each book's progress in the "reader" SharedPreferences. A PlaybackRequest
 * reaches PlaybackService through PlaybackDispatchTask. The service stops any running
 * ReaderSession before it starts a new one, so only one speech engine is live. PlaybackHub holds
 * the running service, a shared coroutine scope and the history writer for source-page books.
 */
package com.priratra.chengziqipao

import android.app.Service
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.media3.common.DevicePlayer
import androidx.media3.common.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

// Owns the app's audio player.
class PlayerHolder {
    /**
     * Player here is androidx.media3.common.Player, because an explicit import takes precedence
     * over the same-package route class Player.
     */
    val player: Player? = DevicePlayer()
    // Plays the episode's sourcePageUrl from positionMs.
    fun play(episode: Episode, positionMs: Long) {
        // A null player does nothing; otherwise the item is set, prepared, sought and played, in
        // that order.
        player?.run {
            setMediaItem(episode.sourcePageUrl ?: "")
            prepare()
            seekTo(positionMs)
            play()
        }
    }
    fun stop() {
        player?.stop()
    }
    // The current item's duration in ms, 0 when unknown.
    fun duration(): Long = player?.duration?.coerceAtLeast(0L) ?: 0L
}

object PlaybackSession {
    // Ends the text listening session, so audio and text do not play together.
    fun reset(): Unit = ReaderSession.stop()
}

data class ReaderProgress(val episodeId: Long?, val charOffset: Int?, val savedOffset: Int?)

// Reads a text aloud on the device (text to speech), and keeps each book's progress.
object ReaderSession {
    private var speaker: TextToSpeech? = null
    private val preferences get() = App.context.getSharedPreferences("reader", Context.MODE_PRIVATE)

    /**
     * Speech starts from offset. The offset is also stored as the third field, the point where
     * this session began, while the second field moves as speech advances.
     */
    fun start(summary: BookSummary, episodes: List<Episode>, index: Int, text: String, offset: Int) {
        // Kept per book as "episodeId,charOffset,savedOffset".
        fun save(charOffset: Int) =
            preferences.edit().putString(summary.id.toString(), "${episodes[index].id},$charOffset,$offset").apply()
        // The start point is saved before the engine is ready, so progressFor has an entry even if
        // speech never begins. episodes[index] must exist, or this first save throws.
        save(offset)
        // The init callback runs after the constructor returns and speaker is assigned. If stop()
        // has cleared speaker by then, nothing is queued.
        speaker = TextToSpeech(App.context) { status ->
            if (status != TextToSpeech.SUCCESS) return@TextToSpeech
            // The text goes out in pieces the engine accepts; each piece's id is its start offset.
            val chunk = TextToSpeech.getMaxSpeechInputLength()
            // Example: a text of 10000 chars with offset 1000 and a limit of 4000 gives pieces
            // starting at 1000, 5000 and 9000, queued in that order. An offset at or past the end
            // queues nothing.
            for (start in offset until text.length step chunk) {
                val piece = text.substring(start, minOf(start + chunk, text.length))
                speaker?.speak(piece, TextToSpeech.QUEUE_ADD, null, start.toString())
            }
        }.apply {
            setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) = save(utteranceId.toInt())
                override fun onDone(utteranceId: String) {}
                @Suppress("OVERRIDE_DEPRECATION")
                override fun onError(utteranceId: String) {}
                // start is relative to the piece, so adding the piece's id gives the offset in the
                // whole text: 20 into piece "5000" saves 5020.
                override fun onRangeStart(utteranceId: String, start: Int, end: Int, frame: Int) =
                    save(utteranceId.toInt() + start)
            })
        }
    }

    fun stop() {
        speaker?.shutdown()
        speaker = null
    }

    /**
     * Null only when the book has no stored entry. The value must hold three comma-separated
     * numbers, such as "12,5020,1000".
     */
    fun progressFor(bookId: Int): ReaderProgress? =
        preferences.getString(bookId.toString(), null)?.split(",")?.let { (episodeId, charOffset, savedOffset) ->
            ReaderProgress(episodeId.toLong(), charOffset.toInt(), savedOffset.toInt())
        }
}

data class PlaybackRequest(val summary: BookSummary, val episodes: List<Episode>, val index: Int, val text: String, val offset: Int)

// Runs text listening in the background while it is started; registers itself with PlaybackHub.
class PlaybackService : Service() {
    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        PlaybackHub.service = this
    }

    override fun onDestroy() {
        PlaybackHub.service = null
        super.onDestroy()
    }

    fun play(request: PlaybackRequest) {
        // Stopping first shuts down any previous engine, so two texts never speak at once.
        ReaderSession.stop()
        ReaderSession.start(request.summary, request.episodes, request.index, request.text, request.offset)
    }
}

object PlaybackHub {
    var service: PlaybackService? = null
    /**
     * SupervisorJob keeps one failing child from cancelling the scope's other coroutines.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Puts a source-page book at the top of the history (page: the reader page reached).
    fun recordHistory(url: String, title: String, coverUrl: String, page: Int, intro: String, episodeTitle: String?, episodeUrl: String?) {
        // id and lastEpisodeId are hashCodes of the URLs, so the same page always maps to the same
        // id.
        val summary = BookSummary(
            id = url.hashCode(),
            title = title,
            description = intro,
            coverUrl = coverUrl,
            sourceUrl = url,
            status = "reading",
            type = "reading",
            source = "welfare",
            lastEpisodeTitle = episodeTitle,
            lastListenedAtMillis = System.currentTimeMillis(),
            lastEpisodeId = episodeUrl?.hashCode(),
            lastEpisodeSourcePageUrl = episodeUrl,
        )
        val shelfStore = BookshelfStore()
        val history = shelfStore.load("library_history_v1").toMutableList()
        addToTop(history, summary)
        shelfStore.saveHistory(history)
        val prefs = PrefsStore()
        cacheCover(prefs, summary)
        // The reader page is kept as a string under a key built from the url's hash, apart from
        // the history entry.
        prefs.putString("welfare_page_" + url.hashCode(), page.toString())
    }
}

// Kind 2: hands the request to the playback service.
// (kind: the caller's task kind; this task does only the one thing.)
internal class PlaybackDispatchTask(
    private val service: PlaybackService,
    private val request: PlaybackRequest,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit = service.play(request)
}
