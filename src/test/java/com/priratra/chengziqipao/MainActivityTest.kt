/*
 * Robolectric and Compose UI tests of MainActivity's whole flow: the consent gate, the tabs that
 * welfare.tabs and welfare.main.tab show and select, listening with resume and auto-advance,
 * reading, and the rewarded-ad gate before reading. They tap visible texts, inspect the player
 * held by ActivePlayer and the shelf's texts, and check what BookshelfStore kept. The tab
 * properties are cleared after each test, since system properties outlive it.
 */
package com.priratra.chengziqipao

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import consent.ConsentManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import player.ActivePlayer
import server.StandInServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    init {
        // Each test instance starts the server and points api.base.url at it before the activity
        // reads the property.
        System.setProperty("api.base.url", StandInServer.start())
    }

    @After
    fun defaultTabs() {
        System.clearProperty("welfare.tabs")
        System.clearProperty("welfare.main.tab")
    }

    // MainActivity's content at phone size; restart() composes it afresh (what is on disk stays).
    private fun app(block: ComposeUiTest.(restart: () -> Unit) -> Unit) {
        val content = Robolectric.buildActivity(MainActivity::class.java).setup().get().content!!
        var run by mutableIntStateOf(0)
        runDesktopComposeUiTest(width = 400, height = 860) {
            // key(run) is what makes restart work: a new key value discards all remembered state
            // below it.
            setContent { key(run) { content() } }
            settle(1500)
            block { run++; settle(1500) }
        }
    }

    private fun ComposeUiTest.settle(ms: Long) = repeat((ms / 100).toInt()) { Thread.sleep(100); mainClock.advanceTimeBy(100); waitForIdle() }

    private fun ComposeUiTest.tap(text: String) {
        onAllNodes(hasText(text) or hasContentDescription(text)).onFirst().performClick()
        settle(800)
    }

    private fun ComposeUiTest.shows(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    // The Shelf tab's sections and its books, by author.
    private fun ComposeUiTest.shelf() = onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { it.config[SemanticsProperties.Text].map { text -> text.text } }
        .filter { it in "我的收藏 收听历史 林默 青岚 苏木 白石".split(' ') }

    @Test
    fun consentIsAskedOnceAndTheBarFollowsTheConfig() {
        // Flags go by MainTab's order, Category included; tabs past the string's end show.
        System.setProperty("welfare.tabs", "1101")
        // 9 is past the last tab, so Home is selected instead.
        System.setProperty("welfare.main.tab", "9")
        app { restart ->
            tap("同意并继续")
            val bar = onAllNodes(isSelectable()).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].single().text }
            // The 0 in third place hides 书架, and 分类 is absent even though its flag is 1.
            assertEquals(listOf("首页", "发现", "在听", "我的"), bar)
            onNode(isSelected()).assertTextEquals("首页")
            System.setProperty("welfare.main.tab", "3")
            restart()
            assertFalse(shows("同意并继续"))
            // After the restart the consent screen stays away because the answer was stored, and
            // the new main tab, 3, is selected.
            onNode(isSelected()).assertTextEquals("发现")
            tap("在听")
            onNode(isSelected()).assertTextEquals("在听")
        }
    }

    @Test
    fun listeningResumesMovesOnAndKeepsProgressOnTheShelf() {
        ConsentManager.accept()
        // The first three books as the server lists them, used to seed the shelf with real
        // summaries.
        val (first, second, third) = runBlocking { BookRepository().fetchBooks(1, 3, null, null).items }
        BookshelfStore().saveFavorites(listOf(third, second))
        // The third book's history entry saves episode 3002 at 2000 ms, which 听书 should resume.
        BookshelfStore().saveHistory(listOf(first, third.copy(lastEpisodeTitle = "第2集 曲江宴", lastEpisodeId = 3002, lastPlaybackPositionMs = 2_000)))
        app {
            val player = ActivePlayer.holder!!.player!!
            tap("长安夜话")
            assertTrue(shows("第3集 朱雀门"))
            tap("返回")
            assertTrue(shows("汴京烟雨"))
            tap("长安夜话")
            val asked = System.currentTimeMillis()
            tap("听书")
            // The last listened episode, from where it was left (2 s in).
            assertTrue(shows("第2集 曲江宴"))
            // A position beyond the elapsed time plus 500 ms can only come from starting near the
            // saved 2000 ms rather than at 0.
            assertTrue(player.currentPosition > System.currentTimeMillis() - asked + 500)
            tap("返回")
            // Back on the previous screen, the player shows a total length of 0:12.
            assertTrue(shows("/ 0:12"))
            tap("暂停")
            assertFalse(player.isPlaying)
            tap("播放")
            assertTrue(player.isPlaying)
            tap("第2集 曲江宴")
            val seekAt = System.currentTimeMillis()
            player.seekTo(player.duration - 300)
            // Seeking to 300 ms before the end lets the episode finish within the second of
            // settling.
            settle(1000)
            // The next episode, from its start (the saved position is the previous episode's).
            assertTrue(shows("第3集 朱雀门"))
            // A position below the time since the seek shows the next episode began at its start,
            // not at a carried-over 2000.
            assertTrue(player.currentPosition < System.currentTimeMillis() - seekAt)
            tap("返回")
            tap("书架")
            // Listening moved the third book, by 苏木, to the top of history, while favourites keep
            // their saved order.
            assertEquals(listOf("我的收藏", "苏木", "青岚", "收听历史", "苏木", "林默"), shelf())
            // The favourite copy follows the progress too: its last episode is now 3003.
            assertEquals(3003, BookshelfStore().load("library_favorites_v1")[0].lastEpisodeId)
            tap("苏木")
            tap("第1集 西市灯火")
            assertTrue(shows("第1集 西市灯火"))
            onAllNodes(hasText("2.0x")).onFirst().performClick()
            val start = System.currentTimeMillis()
            val from = player.currentPosition
            Thread.sleep(500)
            // The 1.6 factor leaves room below the ideal 2 for timing jitter.
            assertTrue(player.currentPosition - from > 1.6 * (System.currentTimeMillis() - start))
        }
    }

    @Test
    fun readingOpensTheTextAndTopsTheHistory() {
        ConsentManager.accept()
        app {
            // A text book's episodes are no audio: the error shows on Home until the next play.
            tap("青云剑录")
            tap("听书")
            tap("返回")
            assertTrue(shows("not a WAV"))
            tap("山海异闻录")
            tap("听书")
            assertTrue(shows("第1集 青丘之狐"))
            tap("返回")
            assertFalse(shows("not a WAV"))
            // Paused, so that its progress saves don't take the history's top back.
            tap("暂停")
            tap("青云剑录")
            tap("阅读")
            assertTrue(shows("青云剑录 · 第一章 山门"))
            // The reader's header joins the book and chapter titles, and the text keeps its line
            // breaks.
            assertTrue(shows("清晨的雾还没有散，阿远背着柴走到了山脚。\n石阶一直通到云里"))
            tap("返回")
            // Back from the reader returns to the detail, where 阅读 still shows.
            assertTrue(shows("阅读"))
            tap("返回")
            tap("书架")
            // Reading 青云剑录 last put its author 白石 above 青岚 in history, and favourites are empty.
            assertEquals(listOf("我的收藏", "收听历史", "白石", "青岚"), shelf())
        }
    }

    @Test
    fun readingWaitsForTheRewardOnlyWhenAnAdIsNeeded() {
        val rewards = mutableListOf<() -> Unit>()
        // This AdManager keeps each onReward instead of calling it, so the test decides when the
        // reward arrives.
        val ads = object : AdManager {
            override fun showRewardedAd(placement: String, onReward: () -> Unit) { rewards += onReward }
        }
        for (needsAd in listOf(false, true)) {
            val page = mutableStateOf<UiPageState>(HomePage)
            val book = mutableStateOf<BookSummary?>(BookSummary(4, "青云剑录", type = "reading"))
            continueReading(ads, book, mutableStateOf(null), mutableStateOf(needsAd), mutableStateListOf(), BookshelfStore(), mutableStateListOf(), mutableStateOf(HomePage), page)
            // Without an ad the reader opens at once; with one, the page waits.
            assertEquals(if (needsAd) HomePage else ReaderPage(4, null), page.value)
            rewards.forEach { it() }
            // Running the kept reward opens the reader.
            assertEquals(ReaderPage(4, null), page.value)
        }
        // Only the run that needed an ad asked for one.
        assertEquals(1, rewards.size)
    }
}
