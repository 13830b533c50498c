/*
 * Runs one of two background jobs, picked by the constructor used: mode 0 fetches the next feed
 * page, and mode 1 fetches a chapter's text and starts listening. Both constructors fill the same
 * untyped slots with different objects, and each load method casts them back to the types its
 * constructor stored. Mode 0 changes the shared Compose states only while the tab's active query
 * still matches the query this loader was built with. Mode 1 reads the text on the IO dispatcher,
 * turns a saved page into a character offset and passes playback to the service or to the local
 * reader session.
 */
package com.priratra.chengziqipao

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mode 0 loads the next feed page and merges it into the list; mode 1 loads a chapter's
 * text and starts listening from the saved page.
 */
internal class BookPageLoader : suspend (CoroutineScope) -> Unit {
    /**
     * Only 0 selects feed paging; invoke sends 1, and any other value, to loadSummary.
     */
    private val mode: Int

    private val query: String
    private val page: Int
    /**
     * The meaning of each slot depends on the mode, so a cast in a load method fails if the other
     * constructor filled the slots.
     */
    private var source: Any? = null
    private var items: Any? = null
    private var stateValue: Any? = null
    private var flagState: MutableState<*>? = null
    private var extras: Any? = null
    private var context: Context? = null
    private var target: Any? = null

    /** Mode 1: loads the chapter text and starts listening. */
    constructor(
        context: Context,
        summary: BookSummary,
        list: ArrayList<Episode>,
        pageStart: Int,
        playbackSection: Map<String, Int>,
        item: ChapterItem,
        searchQuery: String,
        fallbackText: String,
        pageState: MutableState<*>
    ) {
        mode = 1
        this.context = context
        this.source = summary
        this.items = list
        this.page = pageStart
        this.extras = playbackSection
        this.target = item
        this.query = searchQuery
        this.stateValue = fallbackText
        this.flagState = pageState
    }

    /** Mode 0: loads the next page of the feed for the given query. */
    constructor(
        term: String,
        repository: BookRepository,
        page: Int,
        tabState: MutableState<*>,
        itemsState: MutableState<*>,
        pageState: MutableState<*>,
        hasMoreState: MutableState<*>,
        loadingState: MutableState<*>
    ) {
        mode = 0
        this.query = term
        this.source = repository
        this.page = page
        this.flagState = tabState
        this.items = itemsState
        this.extras = pageState
        this.target = hasMoreState
        this.stateValue = loadingState
    }

    override suspend fun invoke(scope: CoroutineScope) {
        when (mode) {
            0 -> loadRepositoryPage()
            else -> loadSummary()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun loadRepositoryPage() {
        val tabState = flagState as State<*>
        val itemsState = items as MutableState<List<BookSummary>>
        val pageState = extras as MutableState<Int>
        val hasMoreState = target as MutableState<Boolean>
        // runCatching turns a failed fetch into a Result, so the error reaches the checks below
        // and does not leave this method.
        val result = runCatching {
            (source as BookRepository).fetchBooks(page, 30, query, null)
        }
        // Results only apply while the tab still shows the query they were loaded for.
        result.onSuccess { response ->
            if (FeedQueryRegistry.activeQueries[tabState.value as String] == query) {
                // Example: existing ids [1, 2] plus fetched [2, 3] gives [1, 2, 3]; distinctBy
                // keeps the first occurrence, so an item already in the list wins over its
                // duplicate.
                val mergedList = itemsState.value + response.items
                itemsState.value = mergedList.distinctBy { it.id }
                pageState.value = page
                hasMoreState.value = response.hasMore
            }
        }
        // After a failure for the current query, hasMore becomes false, which stops further page
        // requests for that query.
        if (result.exceptionOrNull() != null && FeedQueryRegistry.activeQueries[tabState.value as String] == query) {
            hasMoreState.value = false
        }
        // The loading flag is cleared after success or failure, but a load whose query is stale
        // leaves it alone so it cannot end a newer load's spinner.
        if (FeedQueryRegistry.activeQueries[tabState.value as String] == query) {
            (stateValue as MutableState<Boolean>).value = false
        }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun loadSummary() {
        val context = this.context as Context
        val summary = source as BookSummary
        val list = items as ArrayList<Episode>
        Toast.makeText(context, "正在准备听书...", Toast.LENGTH_SHORT).show()
        val text = withContext(
            Dispatchers.IO,
            ChapterTextTask(extras as Map<String, Int>, target as ChapterItem, context, query, 2)
        ) as CharSequence
        // A blank chapter text is replaced by the fallback string from the constructor.
        val reader = (if (text.isBlank()) stateValue as String else text) as String
        val savedPage = ((flagState as State<*>).value as Number).toInt()
        val length = reader.length
        // Each saved page counts as 650 characters. Example: page 3 gives 1950, which is clamped
        // to 1000 for a 1000-character text; a negative page gives 0.
        val offset = (savedPage.coerceAtLeast(0) * 650).coerceIn(0, length.coerceAtLeast(0))
        val request = PlaybackRequest(summary, list, page, reader, offset)
        val service = PlaybackHub.service
        // With no bound service, the local session is stopped and restarted; otherwise the request
        // goes to the service on the hub's scope.
        if (service == null) {
            ReaderSession.stop()
            ReaderSession.start(summary, list, page, reader, offset)
            Toast.makeText(context, "开始听书", Toast.LENGTH_SHORT).show()
        } else {
            PlaybackHub.scope.launch(block = PlaybackDispatchTask(service, request, 2))
        }
    }
}
