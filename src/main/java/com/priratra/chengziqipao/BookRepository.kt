/*
 * Fetches book data from the API as JSON and keeps the home snapshot between calls. Every request
 * goes through get(), which runs the blocking httpGet and the decode on Dispatchers.IO with a
 * lenient Json. load() must fill home before loadMore has sections to page; loadMore fetches one
 * page per section and merges the results back into home.
 */
package com.priratra.chengziqipao

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.coroutines.Continuation
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

// The API's home snapshot: each section's name with its books.
@Serializable
data class HomeSnapshot(val sections: Map<String, List<BookSummary>>)

/**
 * Fields the models don't declare are skipped instead of failing the decode.
 */
private val json = Json { ignoreUnknownKeys = true }

// Blocking GET of a page's text; an answer other than 2xx throws.
internal fun httpGet(url: String): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        val status = connection.responseCode
        // Statuses outside 200..299 throw before the body is read, so get() never tries to decode
        // them.
        if (status !in 200..299) throw IOException("HTTP $status for $url")
        return connection.inputStream.bufferedReader().readText()
    } finally {
        connection.disconnect()
    }
}

class BookRepository {
    // The home snapshot, filled by load() and grown by loadMore().
    var home: HomeSnapshot? = null

    // Loads the home snapshot (GET /api/home); when the server can't be had, home stays as it was.
    suspend fun load() {
        // Cancellation is rethrown so a cancelled caller stops; any other failure keeps the
        // previous snapshot, which stays null after a failed first load.
        home = runCatching { get<HomeSnapshot>("/api/home") }
            .getOrElse { if (it is CancellationException) throw it else home }
    }

    // GET /api/books?page=&pageSize=&q=&channel= ; an HTTP error or bad JSON throws.
    suspend fun fetchBooks(page: Int, pageSize: Int, query: String?, channel: String?): BooksResponse =
        get(
            "/api/books?page=$page&pageSize=$pageSize&q=" + URLEncoder.encode(query.orEmpty(), "UTF-8") +
                (channel?.let { "&channel=" + URLEncoder.encode(it, "UTF-8") } ?: ""),
        )

    // GET /api/books/{id}
    suspend fun loadDetail(id: Int): BookDetail = get("/api/books/$id")

    // The book's episodes (text books: their chapters), empty when they can't be had.
    suspend fun loadEpisodes(book: BookSummary): List<Episode> = runCatching {
        if (isWelfareBook(book)) {
            // Welfare books are read from their source page: each chapter becomes an Episode whose
            // id is its URL's hash and whose index is its position, e.g. the third chapter gets 2.
            withContext(Dispatchers.IO) { DirectoryFetcher().fetchChapters(book.sourceUrl.orEmpty()) }
                .mapIndexed { index, chapter -> Episode(chapter.url.hashCode(), chapter.title, chapter.url, index) }
        } else {
            loadDetail(book.id).episodes
        }
    }.getOrElse { if (it is CancellationException) throw it else emptyList() }

    // Continuation-passing form of `suspend fun loadMore(page: Int): Map<String, List<BookSummary>>`,
    // resumed by LoadMoreContinuation.
    @Suppress("UNCHECKED_CAST")
    fun loadMore(page: Int, continuation: Continuation<Any?>): Any? {
        // A LoadMoreContinuation with the sign bit set in resumeFlags means this call is a resume,
        // so the bit is cleared and its saved state reused; anything else is a fresh call wrapped
        // in a new frame.
        val cont = if (continuation is LoadMoreContinuation && continuation.resumeFlags and Int.MIN_VALUE != 0) {
            continuation.apply { resumeFlags -= Int.MIN_VALUE }
        } else {
            LoadMoreContinuation(this, continuation)
        }
        // Label 0: first entry; label 1: a section's page has arrived in cont.result.
        var fetched: Any? = null
        // Page, result map and a snapshot of the section names live in cont so they survive
        // suspension; getOrThrow rethrows a failed fetch out of loadMore.
        if (cont.resumeFlags == 0) {
            cont.index = page
            cont.stepRef = Ref.ObjectRef<MutableMap<String, List<BookSummary>>>().apply { element = linkedMapOf() }
            cont.iterator = home?.sections.orEmpty().keys.toList().iterator()
        } else {
            fetched = cont.result.getOrThrow()
        }
        val collected = (cont.stepRef as Ref.ObjectRef<MutableMap<String, List<BookSummary>>>).element
        val sections = cont.iterator as Iterator<String>
        while (true) {
            // Each fetch answers with its section's name beside the page.
            (fetched as Pair<String, BooksResponse>?)?.let { (section, response) -> collected[section] = response.items }
            if (!sections.hasNext()) break
            val section = sections.next()
            // Set before the fetch starts so that, if it suspends, the resume takes the result
            // branch.
            cont.resumeFlags = 1
            fetched = (suspend { section to fetchBooks(cont.index, 30, null, section) }).startCoroutineUninterceptedOrReturn(cont)
            // A fetch that finishes without suspending loops at once and is stored at the top of
            // the next pass.
            if (fetched === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        }
        // Each section keeps its old books first, then the new ones, dropping repeats by id: old
        // [1, 2] plus new [2, 3] gives [1, 2, 3]. With no snapshot, home stays null.
        home = home?.let { snapshot ->
            HomeSnapshot(
                snapshot.sections.mapValues { (section, books) -> (books + collected[section].orEmpty()).distinctBy { it.id } },
            )
        }
        return collected
    }

    // Loads page `page` of every home section (see loadMore) and returns each section's new books.
    @Suppress("UNCHECKED_CAST")
    suspend fun loadMoreSections(page: Int): Map<String, List<BookSummary>> =
        suspendCoroutineUninterceptedOrReturn { loadMore(page, it as Continuation<Any?>) }

    private suspend inline fun <reified T> get(path: String): T =
        withContext(Dispatchers.IO) { json.decodeFromString<T>(httpGet(ApiConfig.apiBaseUrl() + path)) }
}
