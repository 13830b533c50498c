/*
 * Starts listening to a book. On the IO dispatcher it loads the chapter list, turns the chapters
 * into episodes and picks a start episode and offset from saved progress or the tapped position.
 * It then loads that episode's text and hands playback to the bound service or to the local reader
 * session. Last, it records a history entry whose page number is derived from the start offset.
 */
package com.priratra.chengziqipao

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads a book's chapter list and the text of the chapter to start from, then starts
 * listening either through the playback service or the local reader session.
 */
internal class BookReadingStarter(
    private val viewHolder: ViewHolder,
    private val book: BookItem,
    private val position: Int,
    private val bookId: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val view = viewHolder.view
        @Suppress("UNCHECKED_CAST")
        val chapters = withContext(Dispatchers.IO, BookContentTask(viewHolder, bookId, book, 4)) as List<ChapterItem>
        // Stopping on an empty list also keeps the upper bound episodes.size - 1 used in coerceIn
        // below from going negative.
        if (chapters.isEmpty()) {
            Toast.makeText(view.context, "获取目录失败，暂时无法听书", Toast.LENGTH_SHORT).show()
            return
        }
        val episodes = chapters.mapIndexed { index, chapter ->
            Episode(
                id = chapter.url.hashCode(),
                title = chapter.title,
                sourcePageUrl = chapter.url,
                index = index
            )
        }

        // Resume from the saved episode when it is still part of the chapter list.
        val progress = ReaderSession.progressFor(book.url.hashCode())
        // A saved id matches an episode by its id or by the hash of its page URL; with no match,
        // savedIndex stays null.
        val savedIndex: Int? = progress?.episodeId?.let { saved ->
            val savedId = saved.toInt()
            episodes.indexOfFirst { it.id == savedId || it.sourcePageUrl?.hashCode() == savedId }
                .takeIf { it >= 0 }
        }
        // Example: position 7 with 5 episodes gives index 4; a negative position gives 0.
        val startIndex = (savedIndex ?: position.coerceAtLeast(0)).coerceIn(0, episodes.size - 1)
        val currentEpisode = episodes[startIndex]
        // An offset is kept only when resuming the saved episode: charOffset if it is positive,
        // else savedOffset if it is above 50, else 0.
        val startOffset = if (savedIndex != null) {
            progress?.charOffset?.takeIf { it > 0 }
                ?: progress?.savedOffset?.takeIf { it > 50 }
                ?: 0
        } else {
            0
        }

        val text = withContext(Dispatchers.IO, BookContentTask(currentEpisode, viewHolder, book, 5)) as CharSequence
        val content = (if (text.isBlank()) book.intro else text) as String

        val author = book.author
        // The id is the hash of the book URL, the same key used to look up progress above, so
        // later sessions find this book's progress.
        val summary = BookSummary(
            id = book.url.hashCode(),
            title = book.title,
            author = if (author.isNotBlank() && author != "未知") author else null,
            description = if (book.intro.isNotBlank()) book.intro else null,
            coverUrl = if (book.coverUrl.isNotBlank()) book.coverUrl else null,
            sourceUrl = book.url,
            status = "reading",
            channel = "welfare"
        )
        val request = PlaybackRequest(summary, episodes, startIndex, content, startOffset)
        val service = PlaybackHub.service
        if (service == null) {
            ReaderSession.stop()
            ReaderSession.start(summary, episodes, startIndex, content, startOffset)
            Toast.makeText(view.context, "开始听书", Toast.LENGTH_SHORT).show()
        } else {
            PlaybackHub.scope.launch(block = PlaybackDispatchTask(service, request, 2))
        }
        // The history page is startOffset / 650; for example 1400 gives page 2, matching the 650
        // characters per page in BookPageLoader.
        PlaybackHub.recordHistory(
            book.url,
            book.title,
            book.coverUrl,
            (startOffset / 650).coerceAtLeast(0),
            book.intro,
            currentEpisode.title,
            currentEpisode.sourcePageUrl
        )
    }
}
