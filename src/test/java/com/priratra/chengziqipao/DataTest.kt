/*
 * Robolectric tests for the data layer: the stores and the cover cache, BookRepository's paging
 * and episode loading against the server in api.base.url, speaking source chapters aloud, and the
 * rules for saving and resuming playback progress. The tests call the top-level functions directly
 * with hand-made Compose state, so no UI is composed.
 */
package com.priratra.chengziqipao

import android.speech.tts.TextToSpeech
import android.view.View
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.toMutableStateList
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import server.StandInServer

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val base = StandInServer.start().also { System.setProperty("api.base.url", it) }
    private val repository = BookRepository()
    /**
     * Matches what loadEpisodes returns for book 1's first episode, as asserted below.
     */
    private val first = Episode(1001, "第1集 午夜来电", "$base/audio/1/1.wav", 0)

    @Test
    fun shelfListsComeBackWithCachedCovers() {
        val bare = BookSummary(9, "青云剑录", sourceUrl = "$base/source/qingyun", source = "welfare")
        val covered = BookSummary(1, "星夜电台", coverUrl = "one.png", sourceUrl = "$base/audio/1")
        BookshelfStore().saveFavorites(listOf(bare, covered))
        BookshelfStore().saveHistory(listOf(covered))
        cacheCover(PrefsStore(), bare.copy(coverUrl = "cached.png"))
        // Covers are cached per book through PrefsStore: cached.png fills in bare's missing cover,
        // while covered keeps its own one.png over other.png.
        cacheCover(PrefsStore(), covered.copy(coverUrl = "other.png"))
        val filled = bare.copy(coverUrl = "cached.png")
        assertEquals(listOf(filled, covered), loadFavorites(BookshelfStore(), PrefsStore()))
        // The filled cover is returned by loadFavorites and also written back to the stored
        // favourites.
        assertEquals(listOf(filled, covered), BookshelfStore().load("library_favorites_v1"))
        // A history entry that already has a cover gets nothing from the cache.
        assertEquals(listOf(covered), loadHistory(BookshelfStore(), PrefsStore()))
    }

    @Test
    fun booksAndEpisodesComeFromTheServer() = runBlocking {
        // With page size 2, page 1 holds ids 1 and 2 with more to come, and page 4 is the last.
        val page = repository.fetchBooks(1, 2, null, null)
        assertEquals(listOf(1, 2), page.items.map { it.id })
        assertTrue(page.hasMore)
        assertFalse(repository.fetchBooks(4, 2, null, null).hasMore)
        // Query and category together narrow the list to id 3.
        assertEquals(listOf(3), repository.fetchBooks(1, 10, "夜", "历史").items.map { it.id })
        // Page 0 fails with IOException.
        assertTrue(runCatching { repository.fetchBooks(0, 2, null, null) }.exceptionOrNull() is IOException)
        assertEquals(listOf(first, Episode(1002, "第2集 旧城回声", "$base/audio/1/2.wav", 1)), repository.loadEpisodes(page.items[0]).take(2))
        val welfare = BookSummary(9, "青云剑录", sourceUrl = "$base/source/qingyun", source = "welfare")
        // A welfare book's episodes are its source's chapter pages 1 to 3, each URL built from
        // sourceUrl.
        assertEquals((1..3).map { "$base/source/qingyun/$it" }, repository.loadEpisodes(welfare).map { it.sourcePageUrl })
        // An unknown book gets an empty list, not an error.
        assertEquals(emptyList<Episode>(), repository.loadEpisodes(BookSummary(99, "无")))
    }

    @Test
    fun loadMoreResumesThroughEverySection() = runBlocking {
        repository.load()
        // After load, loadMoreSections(1) returns an entry for every home section.
        assertEquals(repository.home!!.sections.keys, repository.loadMoreSections(1).keys)
        repository.home = HomeSnapshot(mapOf("玄幻" to listOf(BookSummary(2, "山海异闻录")), "历史" to emptyList()))
        assertEquals(listOf(2, 4), repository.loadMoreSections(1)["玄幻"]!!.map { it.id })
        // Page 1 is appended to each section: 玄幻 goes from [2] to [2, 4] and the empty 历史 becomes
        // [3, 6], and home then holds the merged lists.
        assertEquals(mapOf("玄幻" to listOf(2, 4), "历史" to listOf(3, 6)), repository.home!!.sections.mapValues { (_, books) -> books.map { it.id } })
        // Page 0 fails with IOException here too.
        assertTrue(runCatching { repository.loadMoreSections(0) }.exceptionOrNull() is IOException)
    }

    @Test
    fun aTextBookIsListenedToFromItsSourcePage() = runBlocking {
        val url = "$base/source/qingyun"
        val holder = ViewHolder(View(App.context))
        // Starting at position 1 picks the second chapter, 第二章 试剑, as the spoken text and the
        // history below show.
        BookReadingStarter(holder, BookItem(url, "青云剑录", "白石", "简介", ""), 1, "4").invoke(this)
        // The device's speech engine gets ready.
        val speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine only calls its init listener when told to, so the test reports SUCCESS
        // itself before reading the spoken text.
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        val spoken = speech.lastSpokenText
        assertEquals("老人递给他一柄木剑，让他劈开面前的青石。\n阿远握紧剑柄，一连劈了三天，石上终于出现一道细痕。", spoken)
        // Progress is keyed by the book URL's hashCode, and the chapter id is its page URL's
        // hashCode, here "$url/2".
        assertEquals("$url/2".hashCode().toLong(), ReaderSession.progressFor(url.hashCode())!!.episodeId)
        // History holds just this book, with its chapter title.
        assertEquals("第二章 试剑", BookshelfStore().load("library_history_v1").single().lastEpisodeTitle)
        val missing = BookItem("$base/source/none", "无", "", "", "")
        BookReadingStarter(holder, missing, 0, "0").invoke(this)
        // A source with no table of contents ends in a toast rather than a thrown error.
        assertEquals("获取目录失败，暂时无法听书", ShadowToast.getTextOfLatestToast())
        // Fetching a missing chapter's content yields an empty string.
        assertEquals("", BookContentTask(Episode(1, "无", "$base/source/none/1"), holder, missing, 5).invoke(this))
    }

    @Test
    fun progressIsSavedAtMostEveryThreeSecondsAndResumed() {
        val book = BookSummary(1, "星夜电台", type = "audio")
        val history = mutableStateListOf<BookSummary>()
        val favorites = mutableStateListOf(book.copy(favoritedAtMillis = 5))
        val lastSave = mutableStateOf(0L)
        fun save(positionMs: Long, force: Boolean) {
            // lastSave holds the time of the last write, and the three-second rule is measured
            // from it.
            updateProgressIfDue(history, BookshelfStore(), favorites, mutableStateOf(book), mutableStateOf(first), lastSave, positionMs, 6000, force)
        }
        fun saved(key: String) = BookshelfStore().load(key).single()
        save(1000, false)
        save(2000, false)
        // The first call writes; the second comes within three seconds and is skipped, so 1000
        // stays.
        assertEquals(1000L, saved("library_history_v1").lastPlaybackPositionMs)
        // force writes at once, whatever the interval.
        save(3000, true)
        assertEquals(3000L, saved("library_history_v1").lastPlaybackPositionMs)
        // Moving lastSave back 3000 ms makes the next unforced call due.
        lastSave.value -= 3000
        save(4000, false)
        // The favourite copy also gets the position and keeps its favoritedAtMillis of 5.
        assertEquals(listOf(4000L, 5L), saved("library_favorites_v1").let { listOf(it.lastPlaybackPositionMs, it.favoritedAtMillis) })
        val persisted = BookshelfStore().load("library_history_v1").toMutableStateList()
        assertEquals(4000L, resumePositionMs(mutableStateListOf(), persisted, book, first))
        // Resume returns the saved position only for the episode it was saved with; another
        // episode starts at 0.
        assertEquals(0L, resumePositionMs(mutableStateListOf(), persisted, book, Episode(1002, "第2集 旧城回声", "$base/audio/1/2.wav", 1)))
        // Another episode whose title holds the saved one starts at 0 too.
        assertEquals(0L, resumePositionMs(mutableStateListOf(), persisted, book, Episode(1012, "第1集 午夜来电（续）", "$base/audio/1/12.wav", 11)))
    }
}
