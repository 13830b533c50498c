/*
 * Carries out what the app's screens ask for: each function takes the screen's Compose state
 * holders and rewrites route, tab, list or playback state, and the UI follows by recomposing.
 * Navigation writes route.value, while trackRoute records visited routes in a private stack that
 * navigateBack pops. Every playback start funnels into startPlayback, which does its loading on a
 * private IO scope and fills only the holders passed to it. Shelf and history changes edit
 * SnapshotStateLists and then save them through BookshelfStore. Startup expects loadSplashState
 * before prepareStartup, which reports retries through the splash state the first one kept.
 */
package com.priratra.chengziqipao

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The handlers of AppScaffoldContent's routes. Its field names mislead; the parameters here are named for what they hold.

internal const val FAVORITES_KEY = "library_favorites_v1"
internal const val HISTORY_KEY = "library_history_v1"

// A profile link that opens the History route instead of a web page.
internal const val HISTORY_LINK = "app:history"

// The book listings of the welfare URLs, by URL, filled by preloadWelfarePages.
internal val welfareBooks = mutableStateMapOf<String, List<BookItem>>()

// Playback work started from click handlers, which have no composition scope of their own.
private val playScope = CoroutineScope(Dispatchers.IO)

// The routes walked so far, the current one on top; Main clears it.
private val routeStack = ArrayList<ReadingState>()

// The splash state of the running start: kept by loadSplashState so that prepareStartup can show its error.
private var splashState: MutableState<SplashState>? = null

// Runs the block on Dispatchers.IO; null when it fails.
internal suspend fun <T> ioOrNull(block: suspend () -> T): T? =
    runCatching { withContext(Dispatchers.IO) { block() } }.getOrNull()

// A source-page book as the app's summary; its id is its URL's hash, as BookReadingStarter makes it.
internal fun BookItem.toWelfareSummary() = BookSummary(
    id = url.hashCode(),
    title = title,
    author = author,
    description = intro,
    coverUrl = coverUrl,
    sourceUrl = url,
    type = "reading",
    source = "welfare",
)

/**
 * Opens only the first pending item; the rest of the list and the tab are left untouched, and an
 * empty list does nothing.
 */
fun consumePendingItems(items: List<BookSummary>, tab: MutableState<MainTab>, route: MutableState<ReadingState>) {
    items.firstOrNull()?.let { openItem(route, it) }
}

/**
 * Loads the URLs one after another on IO. A fetch that throws gives null through ioOrNull and is
 * skipped, leaving any earlier listing for that URL, and the next URL still loads; each result
 * shows up in welfareBooks as soon as it arrives.
 */
suspend fun preloadWelfarePages(config: WelfareGateConfig) {
    config.urls.forEach { url -> ioOrNull { DirectoryFetcher().fetchBooks(url) }?.let { welfareBooks[url] = it } }
}

/**
 * Only the Profile route moves the tab; any other route leaves the tab as it is.
 */
fun syncTabForRoute(route: MutableState<ReadingState>, tab: MutableState<MainTab>) {
    if (route.value == Profile) tab.value = MainTab.Profile
}

/**
 * Call on every route change: a route equal to the top is not pushed again, so repeated calls for
 * one route add it once. E.g. Main, Search, Search, BookDetail leaves [Main, Search, BookDetail].
 */
fun trackRoute(config: ApiConfig, route: MutableState<ReadingState>, tab: MutableState<MainTab>) {
    val current = route.value
    if (current == Main) routeStack.clear()
    if (routeStack.lastOrNull() != current) routeStack.add(current)
}

/**
 * Must run before prepareStartup so that its retry messages reach this state; it also shows the
 * loading state at once.
 */
fun loadSplashState(state: MutableState<SplashState>) {
    splashState = state
    state.value = SplashState(loading = true)
}

fun leaveSplash(route: MutableState<ReadingState>) {
    // Goes straight to Main, skipping the ad gate that prepareStartup leads to.
    route.value = Main
}

// Loads the home snapshot, retrying every 3 s while there is none, then goes to the splash ad gate.
suspend fun prepareStartup(repository: BookRepository, route: MutableState<ReadingState>, adManager: AdManager) {
    // load() swallows failures, so the loop checks home instead of catching anything; with no
    // snapshot it retries every 3 s without limit, showing the error state during each wait and
    // the default splash state while the next load runs.
    while (repository.run { load(); home } == null) {
        splashState?.value = SplashState(loading = false, error = "加载失败，3 秒后重试")
        delay(3_000)
        splashState?.value = SplashState()
    }
    // Only reached with a snapshot in hand, so the ad gate always follows a successful load.
    route.value = AdGate
}

/**
 * Welfare books are checked first, so a welfare book of type audio still opens SourcePlay; audio
 * and video go to Player, everything else to BookDetail.
 */
fun openItem(route: MutableState<ReadingState>, book: BookSummary) {
    route.value = when {
        isWelfareBook(book) -> SourcePlay(book)
        book.type == "audio" || book.type == "video" -> Player(book.id, book.type, book)
        else -> BookDetail(book)
    }
}

/**
 * The key serves as both of BookList's arguments.
 */
fun openCategory(route: MutableState<ReadingState>, key: String) {
    route.value = BookList(key, key)
}

/**
 * Only the HISTORY_LINK value opens History in-app; any other string, empty included, opens a
 * WebLink.
 */
fun openLink(route: MutableState<ReadingState>, url: String, title: String) {
    route.value = if (url == HISTORY_LINK) History else WebLink(url, title)
}

fun openSearch(route: MutableState<ReadingState>) {
    route.value = Search
}

/**
 * Pops the current route, then shows the new top, falling back to Main when nothing is left:
 * [Main, Search] goes back to Main, and a further back from Main stays on Main.
 */
fun navigateBack(route: MutableState<ReadingState>) {
    routeStack.removeLastOrNull()
    route.value = routeStack.lastOrNull() ?: Main
}

// Goes to the kept route (Main without one); the kept route is used once.
fun restoreRoute(state: MutableState<ReadingState?>, route: MutableState<ReadingState>) {
    // Clearing afterwards sends a second call to Main.
    route.value = state.value ?: Main
    state.value = null
}

fun leaveEmptyTab(route: MutableState<ReadingState>) {
    route.value = NowPlaying
}

/**
 * Sets the tab before showing Main; welfareLoads is bumped on every call, so anything keyed on it
 * sees a new value per pass through the gate.
 */
fun finishAdGate(pageType: MainTab, route: MutableState<ReadingState>, tab: MutableState<MainTab>, welfareLoads: MutableState<Int>) {
    tab.value = pageType
    route.value = Main
    welfareLoads.value += 1
}

// The one start of audio (mode 0) and media (mode 1) playback: loads the episodes when none are given, fills the
// playing states the caller holds (null: not held), plays from the saved position, puts the book at the top of the
// recent list and opens the player dialog.
internal fun startPlayback(
    player: PlayerHolder, repository: BookRepository?, book: BookSummary, episode: Episode?, episodes: List<Episode>,
    mode: Int, playingBook: MutableState<BookSummary?>, isPlaying: MutableState<Boolean>, playbackMode: MutableState<Int>,
    playingEpisode: MutableState<Episode?>? = null, playingEpisodes: MutableState<List<Episode>>? = null,
    currentBook: MutableState<BookSummary?>? = null, currentEpisode: MutableState<Episode?>? = null,
    chapterList: MutableState<List<Episode>>? = null, playlistIndex: MutableState<Int>? = null,
    playlistTitle: MutableState<String?>? = null, playlistSize: MutableState<Int>? = null,
    playbackProgress: MutableState<Long>? = null, playbackDuration: MutableState<Long>? = null,
    playbackMessage: MutableState<String>? = null, playbackSpeed: MutableState<Float>? = null,
    recentBooks: SnapshotStateList<BookSummary>? = null, shelfBooks: SnapshotStateList<BookSummary>? = null,
    store: BookshelfStore? = null, showPlayerDialog: MutableState<Boolean>? = null,
) {
    // Runs on playScope, so the caller returns at once and all loading and state writes happen on
    // an IO thread.
    playScope.launch {
        // Given episodes win; only an empty list triggers loadEpisodes, and with no repository the
        // list stays empty.
        val list = episodes.ifEmpty { repository?.loadEpisodes(book).orEmpty() }
        // Missing shelf or recent lists become empty local ones so the position lookups below
        // still work.
        val shelf = shelfBooks ?: SnapshotStateList()
        val recent = recentBooks ?: SnapshotStateList()
        // Picks the passed episode, else the one matching the title lastEpisodeTitle gives for
        // this book, else the first; with none of these it reports that nothing can play and
        // stops.
        val target = episode ?: findEpisodeByTitle(list, lastEpisodeTitle(shelf, recent, book)) ?: list.firstOrNull()
        if (target == null) {
            playbackMessage?.value = "暂无可播放的分集"
            return@launch
        }
        // The same start feeds play, playbackProgress and the recent entry, so all three agree on
        // where playback began.
        val start = resumePositionMs(shelf, recent, book, target)
        PlaybackSession.reset()
        player.play(target, start)
        // Applied only when a speed holder is passed and the player exists.
        playbackSpeed?.let { player.player?.setPlaybackSpeed(it.value) }
        playingBook.value = book
        playingEpisode?.value = target
        playingEpisodes?.value = list
        // The current and chapter holders get the same book, episode and list as the playing ones,
        // so both views agree.
        currentBook?.value = book
        currentEpisode?.value = target
        chapterList?.value = list
        // Gives -1 when target is not in list, which happens when an episode is passed beside a
        // list that lacks it.
        playlistIndex?.value = list.indexOf(target)
        playlistTitle?.value = book.title
        playlistSize?.value = list.size
        playbackProgress?.value = start
        playbackDuration?.value = player.duration()
        playbackMessage?.value = ""
        isPlaying.value = true
        playbackMode.value = mode
        // Checks the caller's list, not the local fallback, so a call without recentBooks saves no
        // history; the copy put at the front carries this episode, start and duration.
        if (recentBooks != null) {
            addToTop(recentBooks, copyWithProgress(shelf, book, target, start, player.duration()))
            store?.saveHistory(recentBooks)
        }
        // The dialog opens only after everything else is filled, so it shows the new book and
        // episode.
        showPlayerDialog?.value = true
    }
}

// Adds the book (favourited now) or takes it off the list.
private fun toggleIn(books: MutableList<BookSummary>, book: BookSummary) {
    // Matches by id, so any copy with the same id counts: present means every copy is removed,
    // absent means a copy stamped with the current time goes to index 0.
    if (!books.removeAll { it.id == book.id }) books.add(0, book.copy(favoritedAtMillis = System.currentTimeMillis()))
}

/**
 * Saves after every toggle so the stored favourites match the shelf.
 */
private fun toggleSaved(shelfBooks: SnapshotStateList<BookSummary>, store: BookshelfStore, book: BookSummary) {
    toggleIn(shelfBooks, book)
    store.saveFavorites(shelfBooks)
}

// A seek: the next progress save then comes at once.
private fun seekPlayer(player: PlayerHolder, positionMs: Long, playbackProgress: MutableState<Long>, lastPlayedAt: MutableState<Long>) {
    // playbackProgress is set even with no player, so the shown position moves regardless.
    player.player?.seekTo(positionMs)
    playbackProgress.value = positionMs
    lastPlayedAt.value = 0L
}

/**
 * Plays a home book exactly as playFromCategory does.
 */
fun playFromHome(
    book: BookSummary, currentBook: MutableState<BookSummary?>, currentEpisode: MutableState<Episode?>,
    chapterList: MutableState<List<Episode>>, playbackProgress: MutableState<Long>, showPlayerDialog: MutableState<Boolean>,
    adManager: AdManager, route: MutableState<ReadingState>, player: PlayerHolder, fetcher: DirectoryFetcher,
    playbackDuration: MutableState<Long>, playingBook: MutableState<BookSummary?>, playingEpisode: MutableState<Episode?>,
    playingEpisodes: MutableState<List<Episode>>, isPlaying: MutableState<Boolean>, playbackMode: MutableState<Int>,
    playbackMessage: MutableState<String>, recentBooks: SnapshotStateList<BookSummary>, store: BookshelfStore,
    shelfBooks: SnapshotStateList<BookSummary>, repository: BookRepository, playbackSpeed: MutableState<Float>,
    lastPlayedAt: MutableState<Long>, backStackRoute: MutableState<ReadingState?>,
) = playFromCategory(
    book, currentBook, currentEpisode, chapterList, playbackProgress, showPlayerDialog, adManager, route, player, fetcher,
    playbackDuration, playingBook, playingEpisode, playingEpisodes, isPlaying, playbackMode, playbackMessage, recentBooks,
    store, shelfBooks, repository, playbackSpeed,
)

/**
 * Always mode 0 from the book's saved or first episode, loading episodes through the repository;
 * the playlist index, title and size holders are not updated.
 */
fun playFromCategory(
    book: BookSummary, currentBook: MutableState<BookSummary?>, currentEpisode: MutableState<Episode?>,
    chapterList: MutableState<List<Episode>>, playbackProgress: MutableState<Long>, showPlayerDialog: MutableState<Boolean>,
    adManager: AdManager, route: MutableState<ReadingState>, player: PlayerHolder, fetcher: DirectoryFetcher,
    playbackDuration: MutableState<Long>, playingBook: MutableState<BookSummary?>, playingEpisode: MutableState<Episode?>,
    playingEpisodes: MutableState<List<Episode>>, isPlaying: MutableState<Boolean>, playbackMode: MutableState<Int>,
    playbackMessage: MutableState<String>, recentBooks: SnapshotStateList<BookSummary>, store: BookshelfStore,
    shelfBooks: SnapshotStateList<BookSummary>, repository: BookRepository, playbackSpeed: MutableState<Float>,
) = startPlayback(
    player, repository, book, null, emptyList(), 0, playingBook, isPlaying, playbackMode, playingEpisode, playingEpisodes,
    currentBook, currentEpisode, chapterList, null, null, null, playbackProgress, playbackDuration, playbackMessage,
    playbackSpeed, recentBooks, shelfBooks, store, showPlayerDialog,
)

// Audio plays; any other book opens as from a list.
fun playFromShelf(
    book: BookSummary, shelfEditing: MutableState<Boolean>, prefs: PrefsStore, returnRoute: MutableState<ReadingState?>,
    route: MutableState<ReadingState>, fetcher: DirectoryFetcher, recentBooks: SnapshotStateList<BookSummary>,
    shelfBooks: SnapshotStateList<BookSummary>, currentBook: MutableState<BookSummary?>, playlistIndex: MutableState<Int>,
    playlistTitle: MutableState<String?>, chapterList: MutableState<List<Episode>>, playbackProgress: MutableState<Long>,
    playlistSize: MutableState<Int>, showPlayerDialog: MutableState<Boolean>, player: PlayerHolder,
    playbackDuration: MutableState<Long>, playingBook: MutableState<BookSummary?>, playingEpisode: MutableState<Episode?>,
    playingEpisodes: MutableState<List<Episode>>, isPlaying: MutableState<Boolean>, playbackMode: MutableState<Int>,
    playbackMessage: MutableState<String>, store: BookshelfStore, playbackSpeed: MutableState<Float>,
    repository: BookRepository, currentEpisode: MutableState<Episode?>, adManager: AdManager, watchProgress: MutableState<Long>,
) {
    // Only non-welfare audio plays from here, so welfare audio opens through openItem too; shelf
    // playback also fills the playlist holders, unlike playFromCategory.
    if (book.type != "audio" || isWelfareBook(book)) return openItem(route, book)
    startPlayback(
        player, repository, book, null, emptyList(), 0, playingBook, isPlaying, playbackMode, playingEpisode,
        playingEpisodes, currentBook, currentEpisode, chapterList, playlistIndex, playlistTitle, playlistSize,
        playbackProgress, playbackDuration, playbackMessage, playbackSpeed, recentBooks, shelfBooks, store, showPlayerDialog,
    )
}

// Removes the book from the shelf.
fun updateShelf(shelfBooks: SnapshotStateList<BookSummary>, store: BookshelfStore, book: BookSummary) {
    // Removes every entry with that id, then saves the shelf whether or not anything changed.
    shelfBooks.removeAll { it.id == book.id }
    store.saveFavorites(shelfBooks)
}

// Removes the book from the recent list.
fun updateRecent(recentBooks: SnapshotStateList<BookSummary>, store: BookshelfStore, book: BookSummary) {
    // Like updateShelf, but for the history list and saveHistory.
    recentBooks.removeAll { it.id == book.id }
    store.saveHistory(recentBooks)
}

fun setShelfEditing(shelfEditing: MutableState<Boolean>, editing: Boolean) {
    shelfEditing.value = editing
}

// The detail page's action: kind 0 reads, kind 1 listens to the episode's text, kind 2 plays the audio.
fun startDetailPlayback(
    summary: BookSummary, episode: Episode?, kind: Int, episodes: List<Episode>, fetcher: DirectoryFetcher,
    book: BookSummary, player: PlayerHolder, backStackRoute: MutableState<ReadingState?>, route: MutableState<ReadingState>,
    playingBook: MutableState<BookSummary?>, isPlaying: MutableState<Boolean>, playbackMode: MutableState<Int>,
) {
    // Kind 0 opens the reader at the episode's index, or 0 when the episode is null or not listed.
    // Any kind other than 0 or 1 plays from the given episodes only, since no repository is
    // passed.
    when (kind) {
        0 -> route.value = Reader(book.id, episodes.indexOf(episode).coerceAtLeast(0))
        1 -> playScope.launch {
            // A missing page URL or a failed fetch gives empty text instead of an error, so the
            // reading session still starts.
            val text = episode?.sourcePageUrl?.let { runCatching { fetcher.fetchChapterText(it) }.getOrNull() }.orEmpty()
            // Stops the player and any earlier reading session before the new one starts, so only
            // one source plays; mode 2 marks this session.
            player.stop()
            ReaderSession.stop()
            ReaderSession.start(summary, episodes, episodes.indexOf(episode).coerceAtLeast(0), text, 0)
            playingBook.value = summary
            isPlaying.value = true
            playbackMode.value = 2
        }
        else -> startPlayback(player, null, summary, episode, episodes, 0, playingBook, isPlaying, playbackMode)
    }
}

// Adds or removes the detail's book in the saved favourites; the shelf reloads them on the way back to Main.
fun toggleDetailFavorite(book: BookSummary, prefs: PrefsStore, returnRoute: MutableState<ReadingState?>, route: MutableState<ReadingState>) {
    // Reads the stored list through a new BookshelfStore, toggles a copy and saves it back; no
    // in-memory shelf changes here.
    val store = BookshelfStore()
    store.saveFavorites(store.load(FAVORITES_KEY).toMutableList().also { toggleIn(it, book) })
    // The cover is cached on both add and remove.
    cacheCover(prefs, book)
}

/**
 * Plays from the episode and list the audio page already has, without a repository, so with
 * neither it reports nothing to play.
 */
fun handleAudioDetail(
    summary: BookSummary, episode: Episode?, episodes: List<Episode>, page: Player, currentBook: MutableState<BookSummary?>,
    playlistIndex: MutableState<Int>, playlistTitle: MutableState<String?>, chapterList: MutableState<List<Episode>>,
    playbackProgress: MutableState<Long>, playlistSize: MutableState<Int>, showPlayerDialog: MutableState<Boolean>,
    player: PlayerHolder, fetcher: DirectoryFetcher, route: MutableState<ReadingState>, playbackDuration: MutableState<Long>,
    playingBook: MutableState<BookSummary?>, playingEpisode: MutableState<Episode?>, playingEpisodes: MutableState<List<Episode>>,
    isPlaying: MutableState<Boolean>, playbackMode: MutableState<Int>, playbackMessage: MutableState<String>,
    recentBooks: SnapshotStateList<BookSummary>, store: BookshelfStore, shelfBooks: SnapshotStateList<BookSummary>,
    playbackSpeed: MutableState<Float>,
) = startPlayback(
    player, null, summary, episode, episodes, 0, playingBook, isPlaying, playbackMode, playingEpisode, playingEpisodes,
    currentBook, null, chapterList, playlistIndex, playlistTitle, playlistSize, playbackProgress, playbackDuration,
    playbackMessage, playbackSpeed, recentBooks, shelfBooks, store, showPlayerDialog,
)

/**
 * All the saved toggles (audio, media, now playing, reader) go through toggleSaved and differ only
 * in their parameters.
 */
fun toggleAudioSaved(shelfBooks: SnapshotStateList<BookSummary>, store: BookshelfStore, config: ApiConfig, book: BookSummary) =
    toggleSaved(shelfBooks, store, book)

// The audio page's seek, when the player holds this page's book.
fun handleAudioProgress(
    positionMs: Long, durationMs: Long, page: Player, currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>, playbackProgress: MutableState<Long>, lastPlayedAt: MutableState<Long>,
    showPlayerDialog: MutableState<Boolean>, adManager: AdManager, fetcher: DirectoryFetcher, player: PlayerHolder,
    repository: BookRepository, playingBook: MutableState<BookSummary?>, isPlaying: MutableState<Boolean>,
    playbackMode: MutableState<Int>, backStackRoute: MutableState<ReadingState?>, route: MutableState<ReadingState>,
) {
    // Compares ids only, so a null currentBook never matches and the seek is dropped.
    if (currentBook.value?.id == page.bookId) seekPlayer(player, positionMs, playbackProgress, lastPlayedAt)
}

fun handleAudioEpisode(
    book: BookSummary, episode: Episode, page: Player, currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>, chapterList: MutableState<List<Episode>>, playbackProgress: MutableState<Long>,
    showPlayerDialog: MutableState<Boolean>, adManager: AdManager, route: MutableState<ReadingState>, player: PlayerHolder,
    fetcher: DirectoryFetcher, playbackDuration: MutableState<Long>, playingBook: MutableState<BookSummary?>,
    playingEpisode: MutableState<Episode?>, playingEpisodes: MutableState<List<Episode>>, isPlaying: MutableState<Boolean>,
    playbackMode: MutableState<Int>, playbackMessage: MutableState<String>, recentBooks: SnapshotStateList<BookSummary>,
    store: BookshelfStore, shelfBooks: SnapshotStateList<BookSummary>, repository: BookRepository,
    playbackSpeed: MutableState<Float>,
) = startPlayback(
    player, repository, book, episode, emptyList(), 0, playingBook, isPlaying, playbackMode, playingEpisode, playingEpisodes,
    currentBook, currentEpisode, chapterList, null, null, null, playbackProgress, playbackDuration, playbackMessage,
    playbackSpeed, recentBooks, shelfBooks, store, showPlayerDialog,
)

fun toggleMediaSaved(shelfBooks: SnapshotStateList<BookSummary>, store: BookshelfStore, config: ApiConfig, book: BookSummary) =
    toggleSaved(shelfBooks, store, book)

// The media page's report while it plays (every 3 s): keeps and saves the position of this page's book.
fun handleMediaProgress(
    positionMs: Long, durationMs: Long, page: Player, currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>, playbackProgress: MutableState<Long>, watchProgress: MutableState<Long>,
    showPlayerDialog: MutableState<Boolean>, adManager: AdManager, recentBooks: SnapshotStateList<BookSummary>,
    store: BookshelfStore, shelfBooks: SnapshotStateList<BookSummary>, returnRoute: MutableState<ReadingState?>,
    route: MutableState<ReadingState>,
) {
    // Reports for another book are ignored, so a stale page can't overwrite the current position.
    if (currentBook.value?.id != page.bookId) return
    watchProgress.value = positionMs
    playbackProgress.value = positionMs
    // The page reports every 3 s, so each report saves.
    updateProgressIfDue(recentBooks, store, shelfBooks, currentBook, currentEpisode, mutableStateOf(0L), positionMs, durationMs, true)
}

/**
 * Differs from handleAudioEpisode only in passing mode 1.
 */
fun handleMediaEpisode(
    book: BookSummary, episode: Episode, page: Player, currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>, chapterList: MutableState<List<Episode>>, playbackProgress: MutableState<Long>,
    showPlayerDialog: MutableState<Boolean>, adManager: AdManager, route: MutableState<ReadingState>, player: PlayerHolder,
    fetcher: DirectoryFetcher, playbackDuration: MutableState<Long>, playingBook: MutableState<BookSummary?>,
    playingEpisode: MutableState<Episode?>, playingEpisodes: MutableState<List<Episode>>, isPlaying: MutableState<Boolean>,
    playbackMode: MutableState<Int>, playbackMessage: MutableState<String>, recentBooks: SnapshotStateList<BookSummary>,
    store: BookshelfStore, shelfBooks: SnapshotStateList<BookSummary>, repository: BookRepository,
    playbackSpeed: MutableState<Float>,
) = startPlayback(
    player, repository, book, episode, emptyList(), 1, playingBook, isPlaying, playbackMode, playingEpisode, playingEpisodes,
    currentBook, currentEpisode, chapterList, null, null, null, playbackProgress, playbackDuration, playbackMessage,
    playbackSpeed, recentBooks, shelfBooks, store, showPlayerDialog,
)

// The media page's seek, when the player holds this page's book.
fun handleMediaPosition(
    positionMs: Long, durationMs: Long, page: Player, currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>, playbackProgress: MutableState<Long>, lastPlayedAt: MutableState<Long>,
    showPlayerDialog: MutableState<Boolean>, adManager: AdManager, fetcher: DirectoryFetcher, player: PlayerHolder,
    repository: BookRepository, playingBook: MutableState<BookSummary?>, isPlaying: MutableState<Boolean>,
    playbackMode: MutableState<Int>, backStackRoute: MutableState<ReadingState?>, route: MutableState<ReadingState>,
) {
    if (currentBook.value?.id == page.bookId) seekPlayer(player, positionMs, playbackProgress, lastPlayedAt)
}

/**
 * Each call flips the playlist's visibility, open to closed and back.
 */
fun showQueue(
    player: PlayerHolder, recentBooks: SnapshotStateList<BookSummary>, store: BookshelfStore,
    shelfBooks: SnapshotStateList<BookSummary>, playingBook: MutableState<BookSummary?>,
    playingEpisode: MutableState<Episode?>, showPlaylist: MutableState<Boolean>, route: MutableState<ReadingState>,
) {
    showPlaylist.value = !showPlaylist.value
}

fun openNowPlayingDetail(book: BookSummary, route: MutableState<ReadingState>) = openItem(route, book)

fun playNext(
    player: PlayerHolder, book: BookSummary, playbackMode: MutableState<Int>, isPlaying: MutableState<Boolean>,
    recentBooks: SnapshotStateList<BookSummary>, store: BookshelfStore, shelfBooks: SnapshotStateList<BookSummary>,
    playingBook: MutableState<BookSummary?>, playingEpisode: MutableState<Episode?>, showPlaylist: MutableState<Boolean>,
    playingEpisodes: MutableState<List<Episode>>, currentBook: MutableState<BookSummary?>, playlistIndex: MutableState<Int>,
    playlistTitle: MutableState<String?>, chapterList: MutableState<List<Episode>>, playbackProgress: MutableState<Long>,
    playlistSize: MutableState<Int>, showPlayerDialog: MutableState<Boolean>, fetcher: DirectoryFetcher,
    route: MutableState<ReadingState>, playbackDuration: MutableState<Long>, playbackMessage: MutableState<String>,
    playbackSpeed: MutableState<Float>, currentEpisode: MutableState<Episode?>, adManager: AdManager,
    repository: BookRepository,
) {
    // Finds the playing episode with isSameEpisode and takes the one after it. If none matches,
    // indexOfFirst gives -1 and the first episode plays; past the last one it reports the end
    // instead.
    val episodes = playingEpisodes.value
    val next = episodes.getOrNull(episodes.indexOfFirst { isSameEpisode(it, playingEpisode.value) } + 1)
        ?: return run { playbackMessage.value = "已经是最后一集" }
    playEpisode(
        next, book, playingEpisodes, currentBook, playlistIndex, playlistTitle, chapterList, playbackProgress,
        playlistSize, showPlayerDialog, player, fetcher, route, playbackDuration, playingBook, playingEpisode, isPlaying,
        playbackMode, playbackMessage, recentBooks, store, shelfBooks, playbackSpeed, currentEpisode, adManager, repository,
    )
}

/**
 * Stores the speed even with no player, so startPlayback applies it to the next playback.
 */
fun changeSpeed(player: PlayerHolder, playbackSpeed: MutableState<Float>, speed: Float) {
    playbackSpeed.value = speed
    player.player?.setPlaybackSpeed(speed)
}

// Plays an episode of the playing book in the current mode.
fun playEpisode(
    episode: Episode, book: BookSummary, playingEpisodes: MutableState<List<Episode>>, currentBook: MutableState<BookSummary?>,
    playlistIndex: MutableState<Int>, playlistTitle: MutableState<String?>, chapterList: MutableState<List<Episode>>,
    playbackProgress: MutableState<Long>, playlistSize: MutableState<Int>, showPlayerDialog: MutableState<Boolean>,
    player: PlayerHolder, fetcher: DirectoryFetcher, route: MutableState<ReadingState>, playbackDuration: MutableState<Long>,
    playingBook: MutableState<BookSummary?>, playingEpisode: MutableState<Episode?>, isPlaying: MutableState<Boolean>,
    playbackMode: MutableState<Int>, playbackMessage: MutableState<String>, recentBooks: SnapshotStateList<BookSummary>,
    store: BookshelfStore, shelfBooks: SnapshotStateList<BookSummary>, playbackSpeed: MutableState<Float>,
    currentEpisode: MutableState<Episode?>, adManager: AdManager, repository: BookRepository,
) = startPlayback(
    player, repository, book, episode, playingEpisodes.value, playbackMode.value, playingBook, isPlaying, playbackMode,
    playingEpisode, playingEpisodes, currentBook, currentEpisode, chapterList, playlistIndex, playlistTitle, playlistSize,
    playbackProgress, playbackDuration, playbackMessage, playbackSpeed, recentBooks, shelfBooks, store, showPlayerDialog,
)

fun toggleNowPlayingSaved(
    shelfBooks: SnapshotStateList<BookSummary>, book: BookSummary, player: PlayerHolder, store: BookshelfStore,
    config: ApiConfig, playingEpisode: MutableState<Episode?>,
) = toggleSaved(shelfBooks, store, book)

// Moves the book to the index in the queue of recently played books.
fun reorderQueue(
    recentBooks: SnapshotStateList<BookSummary>, store: BookshelfStore, shelfBooks: SnapshotStateList<BookSummary>,
    playingBook: MutableState<BookSummary?>, playingEpisode: MutableState<Episode?>, showPlaylist: MutableState<Boolean>,
    book: BookSummary, index: Int,
) {
    // Falls back to the given book when it isn't listed, so a reorder can also insert it. The
    // index is clamped after removal: with 3 books left, index 7 becomes 3 and the book goes last.
    val moved = recentBooks.firstOrNull { it.id == book.id } ?: book
    recentBooks.remove(moved)
    recentBooks.add(index.coerceIn(0, recentBooks.size), moved)
    store.saveHistory(recentBooks)
}

// Reopens a history entry by the route it belongs to; a source book and a reader come back to History.
fun handleHistoryItem(
    book: BookSummary, type: String, welfare: Boolean, recentBooks: SnapshotStateList<BookSummary>, store: BookshelfStore,
    shelfBooks: SnapshotStateList<BookSummary>, returnRoute: MutableState<ReadingState?>, route: MutableState<ReadingState>,
) {
    // Welfare and reading entries set History as the return route before navigating; player
    // entries leave the return route as it was.
    if (welfare || type == "reading") returnRoute.value = History
    route.value = when {
        // Welfare wins over type, so a welfare entry opens SourcePlay whatever its type, and a
        // reading entry always reopens at episode 0.
        welfare -> SourcePlay(book)
        type == "reading" -> Reader(book.id, 0)
        else -> Player(book.id, type)
    }
}

// Puts the book being read at the top of the recent list.
suspend fun loadReaderBook(
    recentBooks: SnapshotStateList<BookSummary>, shelfBooks: SnapshotStateList<BookSummary>, store: BookshelfStore, page: Reader,
) {
    // Looks on the shelf, then in history, then asks the server through a new BookRepository; if
    // all fail, nothing changes.
    val book = shelfBooks.firstOrNull { it.id == page.bookId }
        ?: recentBooks.firstOrNull { it.id == page.bookId }
        ?: ioOrNull { BookRepository().loadDetail(page.bookId).book }
        ?: return
    // The copy is stamped with the current time before it goes to the top, and the list is saved
    // at once.
    addToTop(recentBooks, book.copy(lastListenedAtMillis = System.currentTimeMillis()))
    store.saveHistory(recentBooks)
}

// Moves the reader to another episode; the route it returns to stays.
fun openReaderEpisode(
    bookId: Int, episodeIndex: Int, fetcher: DirectoryFetcher, player: PlayerHolder, repository: BookRepository,
    playingBook: MutableState<BookSummary?>, isPlaying: MutableState<Boolean>, playbackMode: MutableState<Int>,
    returnRoute: MutableState<ReadingState?>, backStackRoute: MutableState<ReadingState?>, route: MutableState<ReadingState>,
) {
    // Playback state is left untouched, so a running player keeps its book and episode.
    route.value = Reader(bookId, episodeIndex)
}

fun toggleReaderSaved(shelfBooks: SnapshotStateList<BookSummary>, store: BookshelfStore, config: ApiConfig, book: BookSummary) =
    toggleSaved(shelfBooks, store, book)
