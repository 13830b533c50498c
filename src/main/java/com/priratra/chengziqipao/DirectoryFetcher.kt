/*
 * Scrapes a book site's HTML with regular expressions. fetchBooks turns book links into BookItems,
 * fetchChapters turns chapter links into ChapterItems, and fetchChapterText takes the paragraphs
 * of a chapter page. When the content div is missing, substringAfter returns the whole page, so
 * paragraphs are taken from all of it. BookContentTask and ChapterTextTask wrap these calls as
 * suspend functions that return Any?. They turn any failure into an empty list or an empty string,
 * so callers cast the result by kind.
 */
package com.priratra.chengziqipao

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope

// Fetches a text book's source pages: a listing of books, a chapter list ("目录"), a chapter's text.
class DirectoryFetcher {
    // Each book: <a class="book" href="URL" data-author="A" data-intro="I" data-cover="C">TITLE</a>
    fun fetchBooks(url: String): List<BookItem> =
        Regex("""<a class="book" href="([^"]*)" data-author="([^"]*)" data-intro="([^"]*)" data-cover="([^"]*)">(.*?)</a>""")
            .findAll(httpGet(url))
            .map { match ->
                val (bookUrl, author, intro, cover, title) = match.groupValues.drop(1).map(::unescape)
                // The groups come in page order: url, author, intro, cover, title. BookItem takes
                // the title second. A link whose attributes differ in order or count does not
                // match and is skipped.
                BookItem(bookUrl, title, author, intro, cover)
            }
            .toList()

    // Each chapter: <a class="chapter" href="URL">TITLE</a>
    fun fetchChapters(url: String): List<ChapterItem> =
        Regex("""<a class="chapter" href="([^"]*)">(.*?)</a>""")
            .findAll(httpGet(url))
            .map { ChapterItem(unescape(it.groupValues[1]), unescape(it.groupValues[2])) }
            .toList()

    // The paragraphs of <div id="content">, joined with "\n".
    fun fetchChapterText(url: String): String =
        Regex("<p>(.*?)</p>", RegexOption.DOT_MATCHES_ALL)
            .findAll(httpGet(url).substringAfter("<div id=\"content\">"))
            .joinToString("\n") { unescape(it.groupValues[1]) }

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes the literal "&lt;" rather than "<".
     */
    private fun unescape(text: String) =
        text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&")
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
    /**
     * Only 4 selects the chapter list; every other value fetches episode text.
     */
    private val kind: Int
    private val url: String

    // viewHolder and bookId name the caller's row; the fetch needs only the book's page.
    constructor(viewHolder: ViewHolder, bookId: String, book: BookItem, kind: Int) {
        this.kind = kind
        url = book.url
    }

    // viewHolder and book name the caller's row; the fetch needs only the episode's page.
    constructor(episode: Episode, viewHolder: ViewHolder, book: BookItem, kind: Int) {
        this.kind = kind
        // An episode with no source page gives an empty url.
        url = episode.sourcePageUrl.orEmpty()
    }

    /**
     * The result is a List<ChapterItem> for kind 4 and a String otherwise. Each call builds a new
     * DirectoryFetcher, which holds no state.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        4 -> runCatching { DirectoryFetcher().fetchChapters(url) }.getOrDefault(emptyList())
        else -> runCatching { DirectoryFetcher().fetchChapterText(url) }.getOrDefault("")
    }
}

// Kind 2: the text of a chapter ("" on failure).
// chapterIndex, context and sourceUrl are the caller's; the text comes from the chapter's own page.
internal class ChapterTextTask(
    private val chapterIndex: Map<String, Int>,
    private val chapter: ChapterItem,
    private val context: Context,
    private val sourceUrl: String,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        runCatching { DirectoryFetcher().fetchChapterText(chapter.url) }.getOrDefault("")
}
