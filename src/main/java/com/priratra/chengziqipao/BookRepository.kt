package com.priratra.chengziqipao

import kotlin.coroutines.Continuation
import kotlinx.serialization.Serializable

// HTTP + JSON client of the app's API server (ApiConfig.apiBaseUrl()).
object AudioApi

// AudioApi's home snapshot: each section's name with its books. The Java side names it AudioApi$HomeSnapshot.
@Serializable
data class `AudioApi$HomeSnapshot`(val sections: Map<String, List<BookSummary>>)

class BookRepository {
    // The home snapshot, filled by load() and grown by loadMore().
    var home: `AudioApi$HomeSnapshot`? = null

    // Loads the home snapshot (GET /api/home).
    suspend fun load(): Unit = TODO()

    // GET /api/books?page=&pageSize=&q=&channel= ; an HTTP error or bad JSON throws.
    suspend fun fetchBooks(page: Int, pageSize: Int, query: String?, channel: String?): BooksResponse = TODO()

    // GET /api/books/{id}
    suspend fun loadDetail(id: Int): BookDetail = TODO()

    // The book's episodes (text books: their chapters), empty when they can't be had.
    suspend fun loadEpisodes(book: BookSummary): List<Episode> = TODO()

    // Continuation-passing form of `suspend fun loadMore(page: Int): Map<String, List<BookSummary>>`,
    // resumed by LoadMoreContinuation.
    fun loadMore(page: Int, continuation: Continuation<Any?>): Any? = TODO()
}
