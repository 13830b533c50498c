/*
 * Names the main tabs and the pages the app shows. The UiPageState subtypes form a closed set, so
 * a when over a page can be checked for completeness. DetailPage and ReaderPage carry the book
 * they show.
 */
package com.priratra.chengziqipao

// The tabs in the order that the routes read them by ordinal.
enum class MainTab(val label: String) {
    Home("首页"),
    Category("分类"),
    Shelf("书架"),
    Discover("发现"),
    Playing("在听"),
    Profile("我的"),
}

sealed interface UiPageState

data object HomePage : UiPageState

data object ConsentPage : UiPageState

data object PlayerPage : UiPageState

// fromList: opened from a list (true), or the detail that a reader returns to (false).
data class DetailPage(val bookId: Int, val fromList: Boolean, val type: String?, val book: BookSummary? = null) : UiPageState

data class ReaderPage(val bookId: Int, val episodeId: Int?) : UiPageState

data class ReaderProgressState(val page: Int, val fallbackPage: Int)
