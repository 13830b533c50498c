package com.priratra.chengziqipao

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope

// Fetches a text book's source pages: a listing of books, a chapter list ("目录"), a chapter's text.
class DirectoryFetcher {
    fun fetchBooks(url: String): List<BookItem> = TODO()
    fun fetchChapters(url: String): List<ChapterItem> = TODO()
    fun fetchChapterText(url: String): String = TODO()
}

data class BookItem(val url: String, val title: String, val author: String, val intro: String, val coverUrl: String)

data class ChapterItem(val url: String, val title: String)

class ViewHolder(val view: View)

// The query each tab (or list key) shows now; a page loaded for another query is dropped.
object FeedQueryRegistry {
    val activeQueries = mutableMapOf<String, String>()
}

// Kind 4: the chapter list of a book (empty on failure). Kind 5: the text of an episode ("" on failure).
internal class BookContentTask : suspend (CoroutineScope) -> Any? {
    constructor(viewHolder: ViewHolder, bookId: String, book: BookItem, kind: Int) { TODO() }
    constructor(episode: Episode, viewHolder: ViewHolder, book: BookItem, kind: Int) { TODO() }
    override suspend fun invoke(scope: CoroutineScope): Any? = TODO()
}

// Kind 2: the text of a chapter ("" on failure).
internal class ChapterTextTask(
    private val chapterIndex: Map<String, Int>,
    private val chapter: ChapterItem,
    private val context: Context,
    private val sourceUrl: String,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = TODO()
}
