/*
 * Renders whichever screen the current route in uiState names, inside a white full-size box, and
 * draws a player dialog over it when showPlayerDialog is true. The routes, tabs, playback, shelf
 * and dialog state are all passed in from outside and read during composition, so a write to any
 * of them recomposes the matching page. Each page gets callbacks that forward events to shared
 * helpers together with the state those helpers read or change, and those helpers move the app by
 * writing a new route into uiState. Side effects tied to a route, such as startup preparation,
 * pending-item handling, tab sync, route tracking and reader loading, run in LaunchedEffect blocks
 * keyed on the state they depend on.
 */
package com.priratra.chengziqipao

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.layout.PaddingValues

/**
 * Holds no state of its own: every constructor parameter is a reference the caller owns, so the
 * same MutableState and SnapshotStateList objects can be shared with the helper functions.
 * pageType is fixed at construction and is passed only to finishAdGate.
 */
internal class AppScaffoldContent(
    private val uiState: MutableState<ReadingState>,
    private val pendingItems: List<BookSummary>,
    private val welfareGateConfig: WelfareGateConfig,
    private val apiConfig: ApiConfig,
    private val adManager: AdManager,
    private val repository: BookRepository,
    private val playerHolder: PlayerHolder,
    private val directoryFetcher: DirectoryFetcher,
    private val shelfStore: BookshelfStore,
    private val shelfBooks: SnapshotStateList<BookSummary>,
    private val recentBooks: SnapshotStateList<BookSummary>,
    private val prefsStore: PrefsStore,
    private val pageType: MainTab,
    private val selectedTab: MutableState<MainTab>,
    private val retryCount: MutableState<Int>,
    private val splashState: MutableState<SplashState>,
    private val refreshKey: MutableState<Long>,
    private val currentBook: MutableState<BookSummary?>,
    private val currentEpisode: MutableState<Episode?>,
    private val chapterList: MutableState<List<Episode>>,
    private val playbackProgress: MutableState<Long>,
    private val showPlayerDialog: MutableState<Boolean>,
    private val playbackDuration: MutableState<Long>,
    private val playingBook: MutableState<BookSummary?>,
    private val playingEpisode: MutableState<Episode?>,
    private val playingEpisodes: MutableState<List<Episode>>,
    private val isPlaying: MutableState<Boolean>,
    private val playbackMode: MutableState<Int>,
    private val playbackMessage: MutableState<String>,
    private val playbackSpeed: MutableState<Float>,
    private val lastPlayedAt: MutableState<Long>,
    private val backStackRoute: MutableState<ReadingState?>,
    private val shelfEditing: MutableState<Boolean>,
    private val returnRoute: MutableState<ReadingState?>,
    private val playlistIndex: MutableState<Int>,
    private val playlistTitle: MutableState<String?>,
    private val playlistSize: MutableState<Int>,
    private val watchProgress: MutableState<Long>,
    private val showPlaylist: MutableState<Boolean>,
    private val dialogExpanded: MutableState<Boolean>,
    private val dialogTab: MutableState<Int>
) {
    // Declared as an operator so an instance can be called like a composable function, e.g.
    // content(innerPadding) from a scaffold's content lambda.
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The background comes before the padding in the chain, so the white fill covers the full
        // size, inset area included, even when padding is applied.
        val backgroundModifier = Modifier.fillMaxSize().background(Color.White)
        // Splash, ad gate, reader and source playback draw edge to edge; every other route keeps the scaffold padding.
        val paddingModifier = if (
            uiState.value != Splash &&
            uiState.value != AdGate &&
            uiState.value !is Reader &&
            uiState.value !is SourcePlay
        ) {
            Modifier.padding(innerPadding)
        } else {
            // On edge-to-edge routes the inner padding is ignored, so those pages must handle
            // system bars themselves.
            Modifier
        }

        // Route content and the optional dialog below are both children of this box, and the
        // dialog is declared after the route content.
        Box(
            modifier = backgroundModifier.then(paddingModifier),
            contentAlignment = Alignment.TopStart
        ) {
            // These effects exist only while the route is Main, so leaving Main cancels them and
            // returning to Main starts them again.
            if (uiState.value == Main) {
                // Keyed on Unit, so pending items are consumed once each time Main enters
                // composition, not on every tab switch.
                LaunchedEffect(Unit) {
                    consumePendingItems(pendingItems, selectedTab, uiState)
                }
                // Reruns when the welfare URL list changes or when retryCount changes, so bumping
                // retryCount is a way to force a fresh preload while on Main.
                LaunchedEffect(welfareGateConfig.urls, retryCount.value) {
                    preloadWelfarePages(welfareGateConfig)
                }
            }
            // Restarts on every route or tab change and keeps the selected tab consistent with the
            // route shown.
            LaunchedEffect(uiState.value, selectedTab.value) {
                syncTabForRoute(uiState, selectedTab)
            }
            // A separate effect with the same keys, so tracking runs as its own coroutine and also
            // fires on every route or tab change.
            LaunchedEffect(uiState.value, selectedTab.value) {
                trackRoute(apiConfig, uiState, selectedTab)
            }

            // Binding the route lets the is-branches read its properties, such as route.book or
            // route.bookId, without casts.
            when (val route = uiState.value) {
                Splash -> {
                    // Loads the splash data once per entry into Splash, and SplashScreen reads
                    // splashState.value, so it recomposes when the load writes it.
                    LaunchedEffect(Unit) { loadSplashState(splashState) }
                    // The trailing lambda lets the splash screen itself leave the route by writing
                    // uiState.
                    SplashScreen(splashState.value, adManager) { leaveSplash(uiState) }
                    // Keyed on uiState.value, but inside this branch that value is always Splash,
                    // so in practice it runs once per Splash entry and is cancelled when the route
                    // changes.
                    LaunchedEffect(uiState.value) {
                        prepareStartup(repository, uiState, adManager)
                    }
                }

                // Tabs are chosen by ordinal position, so reordering MainTab entries changes which
                // page each tab shows; any ordinal above 5 throws.
                Main -> when (selectedTab.value.ordinal) {
                    // refreshKey.value is read here, so writing a new key recomposes HomePage with
                    // the changed value.
                    0 -> HomePage(
                        repository,
                        { item -> openItem(uiState, item) },
                        { item -> openCategory(uiState, item) },
                        { first, second -> openLink(uiState, first, second) },
                        { item ->
                            playFromHome(
                                item, currentBook, currentEpisode, chapterList, playbackProgress,
                                showPlayerDialog, adManager, uiState, playerHolder, directoryFetcher,
                                playbackDuration, playingBook, playingEpisode, playingEpisodes, isPlaying,
                                playbackMode, playbackMessage, recentBooks, shelfStore, shelfBooks,
                                repository, playbackSpeed, lastPlayedAt, backStackRoute
                            )
                        },
                        apiConfig,
                        refreshKey.value
                    )

                    // Same opening and link callbacks as the home page, but plays items through
                    // playFromCategory with its own set of state.
                    1 -> CategoryPage(
                        repository,
                        { item -> openItem(uiState, item) },
                        { first, second -> openLink(uiState, first, second) },
                        { item ->
                            playFromCategory(
                                item, currentBook, currentEpisode, chapterList, playbackProgress,
                                showPlayerDialog, adManager, uiState, playerHolder, directoryFetcher,
                                playbackDuration, playingBook, playingEpisode, playingEpisodes, isPlaying,
                                playbackMode, playbackMessage, recentBooks, shelfStore, shelfBooks,
                                repository, playbackSpeed
                            )
                        },
                        apiConfig
                    )

                    // Shelf and recent lists are passed as the live snapshot lists, so edits made
                    // through updateShelf or updateRecent show on this page at once.
                    2 -> ShelfPage(
                        shelfBooks,
                        recentBooks,
                        { item ->
                            playFromShelf(
                                item, shelfEditing, prefsStore, returnRoute, uiState, directoryFetcher,
                                recentBooks, shelfBooks, currentBook, playlistIndex, playlistTitle,
                                chapterList, playbackProgress, playlistSize, showPlayerDialog, playerHolder,
                                playbackDuration, playingBook, playingEpisode, playingEpisodes, isPlaying,
                                playbackMode, playbackMessage, shelfStore, playbackSpeed,
                                repository, currentEpisode, adManager, watchProgress
                            )
                        },
                        { item -> updateShelf(shelfBooks, shelfStore, item) },
                        { item -> updateRecent(recentBooks, shelfStore, item) },
                        { editing -> setShelfEditing(shelfEditing, editing) },
                        { openSearch(uiState) },
                        apiConfig
                    )

                    // Discover only opens items or search; it starts no playback itself.
                    3 -> DiscoverPage(
                        repository,
                        { item -> openItem(uiState, item) },
                        { openSearch(uiState) }
                    )

                    // Ordinal 4 draws no page; it only launches leaveEmptyTab once when this tab
                    // is entered.
                    4 -> LaunchedEffect(Unit) { leaveEmptyTab(uiState) }

                    // Tab 5 draws the same profile page as the standalone Profile route further
                    // down.
                    5 -> ProfilePage { first, second -> openLink(uiState, first, second) }

                    else -> throw NoWhenBranchMatchedException()
                }

                // When the ad gate finishes, finishAdGate gets pageType, selectedTab and
                // retryCount, so it can decide where to go next and can trigger the welfare
                // preload again.
                AdGate -> AdGatePage(adManager) {
                    finishAdGate(pageType, uiState, selectedTab, retryCount)
                }

                is BookList -> BookListPage(
                    repository,
                    route.key,
                    route.title,
                    { navigateBack(uiState) },
                    { item -> openItem(uiState, item) }
                )

                is BookDetail -> {
                    // The route's book is captured once so the back, playback and favorite
                    // callbacks all act on the same book the page shows.
                    val book = route.book
                    BookDetailPage(
                        book,
                        { navigateBack(uiState) },
                        { first, second, third, fourth ->
                            startDetailPlayback(
                                first, second, third, fourth, directoryFetcher, book, playerHolder,
                                backStackRoute, uiState, playingBook, isPlaying, playbackMode
                            )
                        },
                        { toggleDetailFavorite(book, prefsStore, returnRoute, uiState) }
                    )
                }

                is Player -> {
                    // Three layouts share this route: audio with a playable source shows the
                    // detail page, audio without one shows the audio player, and any other type
                    // shows the media player.
                    val bookId = route.bookId
                    // Only the exact string "audio" counts as audio; any other value, including a
                    // different case, goes to the media player.
                    val isAudio = route.type == "audio"
                    val book = route.book
                    // Example: type "audio" with a book whose sourceUrl is "   " fails the
                    // isNullOrBlank check and falls through to the AudioPlayerPage branch, as does
                    // a null book.
                    if (isAudio && book != null && !book.sourceUrl.isNullOrBlank()) {
                        BookDetailPage(
                            book = book,
                            onBack = { navigateBack(uiState) },
                            onAudioEvent = { first, second, third ->
                                handleAudioDetail(
                                    first, second, third, route, currentBook, playlistIndex, playlistTitle,
                                    chapterList, playbackProgress, playlistSize, showPlayerDialog, playerHolder,
                                    directoryFetcher, uiState, playbackDuration, playingBook, playingEpisode,
                                    playingEpisodes, isPlaying, playbackMode, playbackMessage, recentBooks,
                                    shelfStore, shelfBooks, playbackSpeed
                                )
                            }
                        )
                    } else if (isAudio) {
                        // Saved state is worked out by id on each recomposition from the shelf
                        // snapshot list, so saving or removing the book updates this flag.
                        val isSaved = shelfBooks.any { it.id == bookId }
                        AudioPlayerPage(
                            repository,
                            bookId,
                            isSaved,
                            { navigateBack(uiState) },
                            { item -> toggleAudioSaved(shelfBooks, shelfStore, apiConfig, item) },
                            { first, second ->
                                handleAudioProgress(
                                    first, second, route, currentBook, currentEpisode, playbackProgress,
                                    lastPlayedAt, showPlayerDialog, adManager, directoryFetcher, playerHolder,
                                    repository, playingBook, isPlaying, playbackMode, backStackRoute,
                                    uiState
                                )
                            },
                            { first, second ->
                                handleAudioEpisode(
                                    first, second, route, currentBook, currentEpisode, chapterList,
                                    playbackProgress, showPlayerDialog, adManager, uiState, playerHolder,
                                    directoryFetcher, playbackDuration, playingBook, playingEpisode,
                                    playingEpisodes, isPlaying, playbackMode, playbackMessage, recentBooks,
                                    shelfStore, shelfBooks, repository, playbackSpeed
                                )
                            }
                        )
                    } else {
                        // The media player gets its own progress, episode and position handlers;
                        // the position handler takes the same arguments as the audio progress
                        // handler.
                        val isSaved = shelfBooks.any { it.id == bookId }
                        MediaPlayerPage(
                            repository,
                            bookId,
                            isSaved,
                            { navigateBack(uiState) },
                            { item -> toggleMediaSaved(shelfBooks, shelfStore, apiConfig, item) },
                            { first, second ->
                                handleMediaProgress(
                                    first, second, route, currentBook, currentEpisode, playbackProgress,
                                    watchProgress, showPlayerDialog, adManager, recentBooks, shelfStore,
                                    shelfBooks, returnRoute, uiState
                                )
                            },
                            { first, second ->
                                handleMediaEpisode(
                                    first, second, route, currentBook, currentEpisode, chapterList,
                                    playbackProgress, showPlayerDialog, adManager, uiState, playerHolder,
                                    directoryFetcher, playbackDuration, playingBook, playingEpisode,
                                    playingEpisodes, isPlaying, playbackMode, playbackMessage, recentBooks,
                                    shelfStore, shelfBooks, repository, playbackSpeed
                                )
                            },
                            { first, second ->
                                handleMediaPosition(
                                    first, second, route, currentBook, currentEpisode, playbackProgress,
                                    lastPlayedAt, showPlayerDialog, adManager, directoryFetcher, playerHolder,
                                    repository, playingBook, isPlaying, playbackMode, backStackRoute,
                                    uiState
                                )
                            }
                        )
                    }
                }

                // Search returns with navigateBack, not restoreRoute, so it does not use
                // returnRoute or backStackRoute.
                Search -> SearchPage(
                    repository,
                    { navigateBack(uiState) },
                    { item -> openItem(uiState, item) }
                )

                // This page is driven only by the playing* state, not by the route, so it shows
                // whatever playback was last started.
                NowPlaying -> {
                    val book = playingBook.value
                    // With nothing playing, only a fixed hint text is shown and no player controls
                    // are built.
                    if (book == null) {
                        EmptyHint("还没有正在播放的内容")
                    } else {
                        // Each value is read from its state during composition, so a change in
                        // episode, queue, play state, message or speed recomposes the page.
                        val episode = playingEpisode.value
                        val episodes = playingEpisodes.value
                        val playing = isPlaying.value
                        val message = playbackMessage.value
                        // Compares against the playing book's id, so the saved flag follows the
                        // book being played and not the route.
                        val isSaved = shelfBooks.any { it.id == book.id }
                        val speed = playbackSpeed.value
                        NowPlayingPage(
                            book,
                            episode,
                            episodes,
                            playing,
                            message,
                            isSaved,
                            speed,
                            playerHolder,
                            {
                                // Opening the queue passes showPlaylist along with the recent and
                                // shelf lists, so the queue view can be shown and filled from
                                // them.
                                showQueue(
                                    playerHolder, recentBooks, shelfStore, shelfBooks, playingBook,
                                    playingEpisode, showPlaylist, uiState
                                )
                            },
                            { openNowPlayingDetail(book, uiState) },
                            {
                                // Advancing takes the current book plus the full playback,
                                // playlist and dialog state, since moving on may load a new
                                // directory, change the dialog or show an ad.
                                playNext(
                                    playerHolder, book, playbackMode, isPlaying, recentBooks, shelfStore,
                                    shelfBooks, playingBook, playingEpisode, showPlaylist, playingEpisodes,
                                    currentBook, playlistIndex, playlistTitle, chapterList, playbackProgress,
                                    playlistSize, showPlayerDialog, directoryFetcher, uiState, playbackDuration,
                                    playbackMessage, playbackSpeed, currentEpisode, adManager, repository
                                )
                            },
                            { value -> changeSpeed(playerHolder, playbackSpeed, value) },
                            { item ->
                                playEpisode(
                                    item, book, playingEpisodes, currentBook, playlistIndex, playlistTitle,
                                    chapterList, playbackProgress, playlistSize, showPlayerDialog, playerHolder,
                                    directoryFetcher, uiState, playbackDuration, playingBook, playingEpisode,
                                    isPlaying, playbackMode, playbackMessage, recentBooks, shelfStore,
                                    shelfBooks, playbackSpeed, currentEpisode, adManager, repository
                                )
                            },
                            {
                                // playingEpisode is passed so saving from this page can take the
                                // current episode into account.
                                toggleNowPlayingSaved(
                                    shelfBooks, book, playerHolder, shelfStore, apiConfig,
                                    playingEpisode
                                )
                            },
                            { first, second ->
                                reorderQueue(
                                    recentBooks, shelfStore, shelfBooks, playingBook, playingEpisode,
                                    showPlaylist, first, second
                                )
                            }
                        )
                    }
                }

                is SourcePlay -> {
                    val book = route.book
                    // Null source and cover URLs are swapped for empty strings because
                    // SourcePlayPage takes non-null strings.
                    val sourceUrl = book.sourceUrl ?: ""
                    val title = book.title
                    val coverUrl = book.coverUrl ?: ""
                    // Leaving source playback restores the route stored in returnRoute, not the
                    // previous one in backStackRoute.
                    SourcePlayPage(sourceUrl, title, coverUrl) { restoreRoute(returnRoute, uiState) }
                }

                // Unlike the source and reader pages, history goes back through backStackRoute;
                // picking an entry can update the recent and shelf lists and returnRoute.
                History -> HistoryPage(
                    { restoreRoute(backStackRoute, uiState) },
                    { first, second, third ->
                        handleHistoryItem(
                            first, second, third, recentBooks, shelfStore, shelfBooks, returnRoute,
                            uiState
                        )
                    }
                )

                is Reader -> {
                    val bookId = route.bookId
                    // Keyed on bookId only, so switching episodes within the same book does not
                    // reload it; a different book does.
                    LaunchedEffect(bookId) {
                        loadReaderBook(recentBooks, shelfBooks, shelfStore, route)
                    }
                    val episodeIndex = route.episodeIndex
                    // Computed per recomposition, so toggling saved through toggleReaderSaved
                    // flips this flag once the shelf list changes.
                    val isSaved = shelfBooks.any { it.id == bookId }
                    ReaderPage(
                        repository,
                        bookId,
                        episodeIndex,
                        { restoreRoute(returnRoute, uiState) },
                        { first, second ->
                            openReaderEpisode(
                                first, second, directoryFetcher, playerHolder, repository, playingBook,
                                isPlaying, playbackMode, returnRoute, backStackRoute, uiState
                            )
                        },
                        isSaved,
                        { item -> toggleReaderSaved(shelfBooks, shelfStore, apiConfig, item) }
                    )
                }

                // Same content and link handling as tab 5, reached as its own route.
                Profile -> ProfilePage { first, second -> openLink(uiState, first, second) }

                is WebLink -> WebLinkPage(route.url, route.title) { navigateBack(uiState) }
            }

            // The dialog shows on top of whichever route is active, since it sits outside the
            // route switch.
            if (showPlayerDialog.value) {
                // Back presses do not close the dialog; a dismiss request, such as a tap outside
                // under Dialog's default settings, sets showPlayerDialog to false.
                Dialog(
                    onDismissRequest = { showPlayerDialog.value = false },
                    properties = DialogProperties(dismissOnBackPress = false)
                ) {
                    // The dialog content gets showPlayerDialog itself, so it can close itself, and
                    // it shares the same playback and route state as the pages, so changes made
                    // here show in them too.
                    PlayerDialogContent(
                        dialogExpanded, watchProgress, playlistSize, showPlayerDialog, dialogTab, currentBook,
                        currentEpisode, playbackProgress, returnRoute, uiState, lastPlayedAt, playingBook,
                        isPlaying, playbackMode, backStackRoute, playlistIndex, playlistTitle, chapterList,
                        playbackDuration, playingEpisode, playingEpisodes, playbackMessage, playbackSpeed,
                        recentBooks, shelfBooks, adManager, repository, shelfStore, playerHolder,
                        directoryFetcher
                    )
                }
            }
        }
    }
}
