/*
 * Declares the screen routes as a sealed ReadingState, so a when over a route can be exhaustive,
 * plus SplashState and a separate sealed AppRoute set.
 */
package com.priratra.chengziqipao

import kotlinx.serialization.Serializable

// The routes of AppScaffoldContent.
sealed interface ReadingState

/**
 * The first route AppContent sets.
 */
data object Splash : ReadingState

data object AdGate : ReadingState

/**
 * With NowPlaying, the only route on which AppContent shows the bottom bar.
 */
data object Main : ReadingState

data object Search : ReadingState

data object NowPlaying : ReadingState

data object History : ReadingState

data object Profile : ReadingState

/**
 * Data-class routes compare by their fields, and mutableStateOf treats an equal value as no
 * change. Setting an equal route again therefore does not rerun AppContent's reload effect.
 */
data class BookList(val key: String, val title: String) : ReadingState

// Also the API's detail of a book (GET /api/books/{id}).
@Serializable
data class BookDetail(val book: BookSummary, val episodes: List<Episode> = emptyList()) : ReadingState

data class Player(val bookId: Int, val type: String?, val book: BookSummary? = null) : ReadingState

data class SourcePlay(val book: BookSummary) : ReadingState

data class Reader(val bookId: Int, val episodeIndex: Int) : ReadingState

data class WebLink(val url: String, val title: String) : ReadingState

// What the splash shows: loading, or the startup error to retry.
data class SplashState(val loading: Boolean = true, val error: String? = null)

// The routes that ToggleStateAction's back handling walks.
sealed interface AppRoute

data class CategoryRoute(val key: String) : AppRoute

data class BookDetailRoute(val bookId: Int) : AppRoute

data class RankingRoute(val key: String) : AppRoute

data class AuthorRoute(val author: String) : AppRoute

data object SearchRoute : AppRoute

data class HistoryRoute(val bookId: Int?) : AppRoute

data class ReaderRoute(val bookId: Int, val episodeIndex: Int) : AppRoute

data class WebRoute(val url: String) : AppRoute

data class ListenRoute(val bookId: Int) : AppRoute

data object SettingsRoute : AppRoute

data object PlayerRoute : AppRoute

data object HomeRoute : AppRoute

data object ShelfRoute : AppRoute
