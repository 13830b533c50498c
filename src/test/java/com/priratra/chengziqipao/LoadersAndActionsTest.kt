/*
 * Robolectric tests for the loaders and small actions behind the screens: merging feed pages,
 * listening from a picked chapter, resuming a saved reading place, detail callbacks, and back
 * navigation by route. Results are read from Compose state, from ReaderSession's progress for the
 * book, and from toasts and the shadow speech engine.
 */
package com.priratra.chengziqipao

import android.speech.tts.TextToSpeech
import android.view.View
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class LoadersAndActionsTest {
    private val base = StandInServer.start().also { System.setProperty("api.base.url", it) }
    private val url = "$base/source/qingyun"
    /**
     * The chapters as the source lists them: each id is the page URL's hashCode, the titles run
     * 第1章 to 第3章, and the indexes start at 0.
     */
    private val chapters = (1..3).map { Episode("$url/$it".hashCode(), "第${it}章", "$url/$it", it - 1) }

    // What ReaderSession started: the chapter and the offset it speaks from.
    private fun at(index: Int, offset: Int) = ReaderProgress(chapters[index].id.toLong(), offset, offset)
    /**
     * Progress is looked up by the book URL's hashCode.
     */
    private fun progress() = ReaderSession.progressFor(url.hashCode())

    @Test
    fun aFeedPageMergesOnlyWhileItsQueryIsShown() = runBlocking {
        val tab = mutableStateOf("tab")
        val items = mutableStateOf(listOf(BookSummary(7, "旧"), BookSummary(9, "九")))
        val page = mutableStateOf(0)
        val hasMore = mutableStateOf(true)
        val loading = mutableStateOf(true)
        suspend fun load(query: String, next: Int) {
            BookPageLoader(query, BookRepository(), next, tab, items, page, hasMore, loading).invoke(this)
        }
        fun states() = listOf(items.value.map { it.id }, page.value, hasMore.value, loading.value)
        // The loader merges only while the query registered for its tab is the one it was started
        // with; here that query is 都市.
        FeedQueryRegistry.activeQueries["tab"] = "都市"
        load("历史", 1)
        // A load for 历史, which is not the active query, changes nothing, including loading.
        assertEquals(listOf(listOf(7, 9), 0, true, true), states())
        load("都市", 1)
        // The 都市 page appends 1 and 5 after the old items, keeps the old 旧 title first, records
        // page 1 and ends paging.
        assertEquals(listOf(listOf(7, 9, 1, 5), 1, false, false), states())
        assertEquals("旧", items.value[0].title)
        hasMore.value = true
        loading.value = true
        load("都市", 0)
        // Loading 都市 again with 0 leaves the items and page as they were and sets hasMore and
        // loading back to false.
        assertEquals(listOf(listOf(7, 9, 1, 5), 1, false, false), states())
    }

    @Test
    fun aPickedChapterIsListenedToFromTheSavedPage() {
        fun listen(index: Int, savedPage: Int, chapterUrl: String = "$url/${index + 1}", fallback: String = "") = runBlocking {
            val summary = BookSummary(url.hashCode(), "青云剑录")
            // A chapter is picked by index, starting from a saved page; fallback is the text used
            // in the call below, where the chapter URL leads nowhere.
            BookPageLoader(App.context, summary, ArrayList(chapters), index, emptyMap(), ChapterItem(chapterUrl, ""), url, fallback, mutableStateOf(savedPage)).invoke(this)
        }
        // Page 1 is 650 characters, past the chapter's 46.
        listen(1, 1)
        // The offset is clamped to the text, so listening starts at 46.
        assertEquals(at(1, 46), progress())
        assertEquals("开始听书", ShadowToast.getTextOfLatestToast())
        listen(2, 2, "$base/source/none/1", "甲".repeat(1300) + "乙".repeat(700))
        // The fallback text is 2000 characters long, and page 2 starts at 1300, which is 2 × 650.
        assertEquals(at(2, 1300), progress())
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Speech reads from the offset on: the 700 乙 after 1300 甲.
        assertEquals("乙".repeat(700), speech.lastSpokenText)
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        listen(0, -1)
        runBlocking { PlaybackHub.scope.coroutineContext.job.children.toList().joinAll() }
        service.destroy()
        assertEquals(at(0, 0), progress())
        // With PlaybackService running, a saved page of -1 starts at offset 0, and the toast
        // differs from the earlier 开始听书; the test waits for PlaybackHub's scope jobs before
        // destroying the service.
        assertEquals("正在准备听书...", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSourceBookResumesItsSavedChapterAndOffset() {
        fun start(position: Int, saved: String) = runBlocking {
            // commit rather than apply, so the saved place is on disk before the starter reads it;
            // the value holds a chapter id and two offsets.
            App.context.getSharedPreferences("reader", 0).edit().putString("${url.hashCode()}", saved).commit()
            BookReadingStarter(ViewHolder(View(App.context)), BookItem(url, "青云剑录", "白石", "简介", ""), position, "4").invoke(this)
            progress()
        }
        val second = chapters[1].id
        // A nonzero middle field wins: 10 over 80.
        assertEquals(at(1, 10), start(0, "$second,10,80"))
        // With the middle field at 0, the last field, 60, is used.
        assertEquals(at(1, 60), start(0, "$second,0,60"))
        assertEquals(at(1, 0), start(2, "$second,0,50"))
        // A saved chapter no longer listed: the given position, clamped into the list.
        assertEquals(at(2, 0), start(7, "123,10,80"))
        // -1 clamps to the first chapter, just as 7 clamped to the last.
        assertEquals(at(0, 0), start(-1, "123,10,80"))
    }

    @Test
    fun detailActionsHandOnTheSummaryAndEpisode() {
        val book = BookSummary(1, "星夜电台", status = "完结")
        val episode = Episode(1001, "第1集")
        val handed = mutableListOf<Pair<BookSummary, Episode?>>()
        // Kinds 0 and 1 pass on a copy with status reading, while kind 2 passes the book
        // unchanged; all three include the episode.
        for (kind in 0..2) SummaryCallbackInvoker({ b, e -> handed += b to e }, BookDetail(book, listOf(episode)), episode, kind)()
        // A detail with no episodes and a null episode still hands on the summary, paired with
        // null.
        SummaryCallbackInvoker({ b, e -> handed += b to e }, BookDetail(book), null, 1)()
        val reading = book.copy(status = "reading")
        assertEquals(listOf(reading to episode, reading to episode, book to episode, reading to null), handed)
    }

    @Test
    fun backReturnsByTheRouteItLeaves() {
        fun back(route: AppRoute, before: AppRoute = ShelfRoute): Pair<Any, Any?> {
            val state = mutableStateOf<Any?>(route)
            // Sets the current route, runs the action with kind 0, and returns whether back was
            // handled along with the route left in state.
            return ToggleStateAction(state, mutableStateOf(before), mutableStateOf(BookDetailRoute(4)), 0)() to state.value
        }
        assertEquals(true to CategoryRoute("玄幻"), back(SearchRoute, CategoryRoute("玄幻")))
        // Search goes back to the route it was opened from, unless that was another search, in
        // which case it goes home.
        assertEquals(true to HomeRoute, back(SearchRoute, SearchRoute))
        assertEquals(true to BookDetailRoute(4), back(ReaderRoute(4, 0)))
        // Reader and listen routes go back to BookDetailRoute(4).
        assertEquals(true to BookDetailRoute(4), back(ListenRoute(4)))
        for (route in listOf(CategoryRoute("a"), BookDetailRoute(1), RankingRoute("r"), AuthorRoute("a"), HistoryRoute(null), WebRoute("u"), SettingsRoute)) {
            assertEquals(true to HomeRoute, back(route))
        }
        assertEquals(true to PlayerRoute, back(PlayerRoute))
        assertEquals(false to HomeRoute, back(HomeRoute))
        // PlayerRoute is handled but stays; Home and Shelf are not handled and stay as they are.
        assertEquals(false to ShelfRoute, back(ShelfRoute))
        val states = List(3) { mutableStateOf<Any?>(true) }
        ToggleStateAction(states[0], states[1], states[2], 1)()
        assertEquals(listOf(false, false, false), states.map { it.value })
        ToggleStateAction(states[0], states[1], states[2], 2)()
        // Kinds 1 and 2 ignore the routes and set all three states, to false and to null
        // respectively.
        assertEquals(listOf(null, null, null), states.map { it.value })
    }
}
