/*
 * Robolectric and Compose UI tests that drive ContentActivity's screens by tapping visible texts
 * and content descriptions, against the server whose base URL is placed in the api.base.url system
 * property. Each test reads its outcome from the screen and from what BookshelfStore,
 * ReaderSession and the shared player hold afterwards. System properties are process-wide, so
 * defaults restores the base URL and clears welfare.main.tab after every test.
 */
package com.priratra.chengziqipao

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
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
class ContentActivityTest {
    /**
     * JUnit builds one instance per test, so this runs before that test's activity reads the
     * property.
     */
    private val base = StandInServer.start().also { System.setProperty("api.base.url", it) }

    @After
    fun defaults() {
        System.setProperty("api.base.url", base)
        System.clearProperty("welfare.main.tab")
    }

    // ContentActivity's content at phone size, past the splash and the ad gate.
    private fun app(block: ComposeUiTest.() -> Unit) {
        // The activity is set up only to obtain its content lambda, which the desktop Compose test
        // host then renders at 400 by 860.
        val content = Robolectric.buildActivity(ContentActivity::class.java).setup().get().content!!
        runDesktopComposeUiTest(width = 400, height = 860) {
            setContent { content() }
            settle(1500)
            block()
        }
    }

    /**
     * Moves both wall time and the test's frame clock forward in 100 ms steps, so work on real
     * threads and work on the virtual clock both progress; 800 ms gives eight steps.
     */
    private fun ComposeUiTest.settle(ms: Long) = repeat((ms / 100).toInt()) { Thread.sleep(100); mainClock.advanceTimeBy(100); waitForIdle() }

    private fun ComposeUiTest.tap(text: String) {
        // Takes the first node that has the text or description, so where a title appears twice,
        // the one earlier in the semantics tree gets the tap.
        onAllNodes(hasText(text) or hasContentDescription(text)).onFirst().performClick()
        settle(800)
    }

    /**
     * A text matches if it contains the argument anywhere, so labels inside longer lines count.
     */
    private fun ComposeUiTest.shows(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The ids kept on disk under key, in their stored order.
     */
    private fun ids(key: String) = BookshelfStore().load(key).map { it.id }

    @Test
    fun startsOnTheConfiguredTabAndTheBarSwitchesPages() {
        // Index 3 in MainTab's order is Discover, labelled 发现.
        System.setProperty("welfare.main.tab", "3")
        app {
            onNode(isSelected()).assertTextEquals("发现")
            assertTrue(shows("梧桐街十七号"))
            tap("首页")
            assertTrue(shows("汴京烟雨"))
            tap("分类")
            tap("历史")
            // In the 历史 category only that category's books are listed: 长安夜话 appears and 星夜电台 does
            // not.
            assertTrue(shows("[历史]") && shows("长安夜话") && !shows("星夜电台"))
            tap("书架")
            assertTrue(shows("我的收藏"))
            tap("在听")
            assertTrue(shows("还没有正在播放的内容"))
            onNode(isSelected()).assertTextEquals("在听")
            tap("我的")
            tap("关于")
            assertTrue(shows("关于我们"))
            tap("返回")
            // 返回 from the about page lands back on the profile, where 隐私政策 shows.
            assertTrue(shows("隐私政策"))
        }
    }

    @Test
    fun listsPageSearchFindsAndTheDetailFavouritesAndListens() {
        // Two pages that overlap in 乙.
        val paging = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Any request whose query contains page=1& gets the first page with hasMore true, and
            // every other request gets the last page.
            createContext("/") { exchange ->
                val body = (if ("page=1&" in exchange.requestURI.rawQuery) """{"items":[{"id":1,"title":"甲"},{"id":2,"title":"乙"}],"hasMore":true}"""
                    else """{"items":[{"id":2,"title":"乙"},{"id":3,"title":"丙"}],"hasMore":false}""").toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        app {
            fun count(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().size
            // Switched inside the block, after the home screen has loaded from the main server.
            System.setProperty("api.base.url", "http://127.0.0.1:${paging.address.port}")
            tap("玄幻")
            // Before 加载更多 only page one shows: 乙, but not 丙.
            assertTrue(count("乙") > 0 && count("丙") == 0)
            tap("加载更多")
            // After the second page every title appears the same number of times, so the
            // overlapping 乙 was not added twice, and the button is gone once hasMore is false.
            assertTrue(count("乙") == count("丙") && count("甲") == count("丙") && !shows("加载更多"))
            paging.stop(0)
            // The paging server stops, and the main base URL returns for the rest of the test.
            System.setProperty("api.base.url", base)
            tap("返回")
            tap("历史")
            tap("汴京烟雨")
            tap("收藏")
            tap("返回")
            assertTrue(shows("长安夜话"))
            tap("返回")
            tap("书架")
            assertTrue(shows("汴京烟雨"))
            tap("汴京烟雨")
            tap("已收藏")
            tap("返回")
            assertFalse(shows("汴京烟雨"))
            // Favouriting and then unfavouriting 汴京烟雨 empties the stored favourites, not just the
            // screen.
            assertEquals(emptyList<Int>(), ids(FAVORITES_KEY))
            tap("搜索")
            onNode(hasSetTextAction()).performTextInput("许之")
            tap("搜索")
            // The query 许之 finds 汴京烟雨 and not 长安夜话.
            assertTrue(shows("汴京烟雨") && !shows("长安夜话"))
            tap("汴京烟雨")
            tap("听书")
            // Listening records book 6's progress at its first episode, id 6001.
            assertEquals(6001L, ReaderSession.progressFor(6)?.episodeId)
            tap("返回")
            tap("搜索")
            assertTrue(shows("没有找到相关书籍"))
            tap("返回")
            tap("在听")
            // The 在听 tab shows the book that 听书 started, marked as playing.
            assertTrue(shows("汴京烟雨") && shows("播放中"))
        }
    }

    @Test
    fun playersSaveTheirPlaceAndNowPlayingSteersThePlayback() {
        // Seeds history with a saved episode and a 2000 ms position for the resume check below.
        BookshelfStore().saveHistory(listOf(BookSummary(1, "星夜电台", type = "audio", lastEpisodeTitle = "第2集 旧城回声", lastPlaybackPositionMs = 2_000)))
        app {
            val player = ActivePlayer.holder!!.player!!
            tap("星夜电台")
            tap("播放")
            // The saved episode from its saved place, in the dialog over the detail.
            assertTrue(shows("第2集 旧城回声") && shows("暂停"))
            // A position past 2000 means playback began at the saved place rather than at zero.
            assertTrue(player.currentPosition > 2_000)
            tap("关闭")
            tap("返回")
            tap("城市漫游")
            tap("第1期 清晨")
            // Three seconds of play passes the three-second save interval, so the top history
            // entry (id 7) now carries this episode and a position past 2000.
            settle(3000)
            val saved = BookshelfStore().load(HISTORY_KEY)[0]
            assertTrue(saved.id == 7 && saved.lastEpisodeTitle == "第1期 清晨" && saved.lastPlaybackPositionMs!! > 2_000)
            tap("关闭")
            tap("收藏")
            assertEquals(listOf(7), ids(FAVORITES_KEY))
            tap("已收藏")
            // 收藏 stored id 7, and tapping 已收藏 then takes the mark off the screen.
            assertFalse(shows("已收藏"))
            tap("返回")
            tap("在听")
            assertTrue(shows("第1期 清晨 · 已暂停"))
            tap("下一集")
            assertTrue(shows("第2期 黄昏 · 播放中"))
            tap("关闭")
            tap("下一集")
            // 下一集 moved to the second and last episode, so pressing it again only reports 已经是最后一集.
            assertTrue(shows("已经是最后一集"))
            tap("2.0x")
            tap("第1期 清晨")
            val from = player.currentPosition
            val start = System.currentTimeMillis()
            Thread.sleep(500)
            // At 2.0x the position should advance about twice the elapsed time; requiring 1.6
            // times leaves room for timing jitter.
            assertTrue(player.currentPosition - from > 1.6 * (System.currentTimeMillis() - start))
            tap("关闭")
            tap("播放队列")
            tap("上移")
            // Moving an item up in the queue reorders history on disk, so id 1 now comes before 7.
            assertEquals(listOf(1, 7), ids(HISTORY_KEY))
            tap("收藏")
            // After the queue's 收藏, favourites still hold only id 7.
            assertEquals(listOf(7), ids(FAVORITES_KEY))
            tap("城市漫游")
            tap("返回")
            assertTrue(shows("正在播放"))
            tap("第2期 黄昏")
            tap("停止")
            // 停止 clears what is playing, so the empty text shows again.
            assertTrue(shows("还没有正在播放的内容"))
        }
    }

    @Test
    fun historyReopensItsItemsAndTheirBacksComeBack() {
        // A source book's id is its URL's hashCode.
        val source = "$base/source/wutong"
        BookshelfStore().saveHistory(listOf(
            BookSummary(1, "星夜电台", type = "audio"), BookSummary(6, "汴京烟雨", type = "reading"),
            BookSummary(source.hashCode(), "梧桐街十七号", sourceUrl = source, type = "reading", source = "welfare"),
        ))
        app {
            val player = ActivePlayer.holder!!.player!!
            tap("我的")
            tap("播放历史")
            tap("梧桐街十七号")
            // 目录（3） shows that the source's three chapters were fetched.
            assertTrue(shows("目录（3）"))
            tap("返回")
            tap("汴京烟雨")
            // The reader shows the chapter title and its text, with the line break kept.
            assertTrue(shows("第一章 虹桥") && shows("汴河上的船一艘接着一艘。\n周小吏站在虹桥上"))
            tap("上一章")
            tap("下一章")
            // 下一章 after 上一章 reaches the second chapter, so the step back from the first chapter
            // did not move.
            assertTrue(shows("第二章 账册") && shows("库房里的账册少了一页。"))
            tap("返回")
            tap("星夜电台")
            tap("第2集 旧城回声")
            // The second episode is 8 seconds long: 0:08 shows, and skipping 15 s forward stops at
            // 8000 ms.
            assertTrue(shows("0:08"))
            tap("关闭")
            tap("前进15秒")
            assertEquals(8_000L, player.currentPosition)
            tap("返回")
            // Reopening 星夜电台 after 汴京烟雨 puts both ahead of the source book, most recent first: 1,
            // then 6.
            assertEquals(listOf(1, 6), ids(HISTORY_KEY).take(2))
            tap("返回")
            assertTrue(shows("隐私政策"))
        }
    }
}
