/*
 * Builds the app shell: AppScaffold keeps UI and playback state in remembered Compose state and
 * shows home tabs, book detail, reader, player or consent screens depending on the page value. The
 * top-level helpers receive that state as parameters and change it; a play request runs from
 * requestPlay through listenWithAd to startListening, or through playEpisode for a known episode
 * list, with an optional rewarded ad before playback. startListening and playEpisode increment
 * playbackGeneration so coroutines from an earlier start return without playing. Progress goes
 * into the history and favorites lists and is saved through BookshelfStore, while covers are
 * cached in PrefsStore under a key built from the source URL hash.
 */
package com.priratra.chengziqipao

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import coil3.compose.AsyncImage
import consent.ConsentManager
import java.util.ArrayList
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import player.ActivePlayer

/**
 * Stores and state holders live as long as this composable. favoriteBooks and historyBooks are
 * snapshot lists seeded from disk, so UI reading them recomposes when the helpers below add, move
 * or replace entries.
 */
@Composable
fun AppScaffold() {
    val repository = remember { BookRepository() }
    // The same holder is also stored in ActivePlayer.holder, a shared slot outside this
    // composition.
    val playerHolder = remember { PlayerHolder().also { ActivePlayer.holder = it } }
    val adManager: AdManager = remember { RewardedAdManager() }
    val scope = rememberCoroutineScope()
    val shelfStore = remember { BookshelfStore() }
    val prefsStore = remember { PrefsStore() }
    val contentStore = remember { ContentStore() }
    val favoriteBooks = remember { mutableStateListOf<BookSummary>().apply { addAll(loadFavorites(shelfStore, prefsStore)) } }
    val historyBooks = remember { mutableStateListOf<BookSummary>().apply { addAll(loadHistory(shelfStore, prefsStore)) } }
    // 读取首页配置，按需隐藏 Tab
    val config = ApiConfig.welfareGateConfig()
    // 配置位为 '1'（或超出配置长度）的 Tab 才显示，分类 Tab 不进底栏
    val tabs = remember(config.tabVisibility) {
        // Each MainTab entry is matched to the character at its ordinal in tabVisibility. With a
        // visibility string of "0", the first entry is hidden and every later entry is shown,
        // because missing positions default to '1'. Category is dropped afterwards whatever its
        // flag.
        MainTab.entries.filterIndexed { index, _ ->
            config.tabVisibility.getOrElse(index) { '1' } == '1'
        }.filter { it != MainTab.Category }
    }
    val startTab = remember(config.mainTabIndex) {
        // An out-of-range mainTabIndex, negative or too large, falls back to Home.
        MainTab.entries.getOrElse(config.mainTabIndex) { MainTab.Home }
    }
    val currentTab = remember { mutableStateOf(startTab) }
    val consentStatus = ConsentManager.currentState().status
    val page = remember {
        // Starts on the consent page only when consent is not granted and the status equals 3; any
        // other status goes straight to the home page. Because the initial value is remembered,
        // later consent changes reach the page only through ConsentScreen's onAccepted.
        mutableStateOf<UiPageState>(if (ConsentManager.isGranted() || consentStatus != 3) HomePage else ConsentPage)
    }
    val currentBook = remember { mutableStateOf<BookSummary?>(null) }
    val currentEpisode = remember { mutableStateOf<Episode?>(null) }
    val episodeList = remember { mutableStateOf<List<Episode>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val dialogOpen = remember { mutableStateOf(false) }
    val playbackError = remember { mutableStateOf<String?>(null) }
    // Incremented by each playback start in playEpisode and startListening. Their coroutines
    // compare against it to detect that a newer start has replaced them.
    val playbackGeneration = remember { mutableStateOf(0) }
    val playbackSpeed = remember { mutableStateOf(1.0f) }
    // Bumped by the player listener on STATE_ENDED. The auto-advance effect is keyed on it, so
    // each increment triggers one next-episode attempt.
    val completionTick = remember { mutableStateOf(0) }
    val playing = remember { mutableStateOf(false) }
    val consentState = remember { mutableStateOf(ConsentManager.currentState()) }
    // lastPage holds the page most recently left and previousPage the one left before that; both
    // are written by the page-change effect below.
    val previousPage = remember { mutableStateOf<UiPageState>(HomePage) }
    val lastPage = remember { mutableStateOf<UiPageState>(HomePage) }
    val panelVisible = remember { mutableStateOf(false) }
    val needsAd = remember { mutableStateOf(false) }
    val pendingBook = remember { mutableStateOf<BookSummary?>(null) }
    val pendingEpisode = remember { mutableStateOf<Episode?>(null) }
    val readerAdEnabled = remember { mutableStateOf(true) }
    val openPlayer = remember { mutableStateOf(false) }
    val countdownSeconds = remember { mutableStateOf(0) }
    // Time of the last progress save, used by updateProgressIfDue for its 3-second throttle. It is
    // reset to 0 whenever a new episode starts, so the first save after a start is not throttled.
    val lastProgressSaveAt = remember { mutableStateOf(0L) }

    // Self-restarting countdown: each decrement changes the key, which relaunches the effect for
    // another one-second wait until the value reaches 0.
    LaunchedEffect(countdownSeconds.value) {
        if (countdownSeconds.value > 0) {
            delay(1_000)
            countdownSeconds.value -= 1
        }
    }
    LaunchedEffect(repository) {
        repository.load()
    }
    LaunchedEffect(Unit) {
        consentState.value = ConsentManager.currentState()
    }
    // 监听播放结束、播放错误与播放状态
    DisposableEffect(playerHolder) {
        // The listener is attached only if the holder already has a player when this effect runs,
        // and the playback speed is applied at that same moment.
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Only STATE_ENDED counts; other state changes leave the tick alone.
                if (playbackState == Player.STATE_ENDED) completionTick.value += 1
            }

            override fun onPlayerError(error: PlaybackException) {
                playbackError.value = error.message
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                playing.value = isPlaying
            }
        }
        playerHolder.player?.setPlaybackSpeed(playbackSpeed.value)
        playerHolder.player?.addListener(listener)
        onDispose { playerHolder.player?.removeListener(listener) }
    }
    // A fresh random key is drawn each time the home page is shown and passed to MainTabScreen.
    val refreshKey = remember { mutableStateOf(Random.nextInt()) }
    LaunchedEffect(page.value) {
        if (page.value == HomePage) refreshKey.value = Random.nextInt()
    }
    // onDispose runs when page changes to a new value and captures the page being left. After
    // moving from detail to reader, lastPage is the detail page and previousPage is whatever
    // lastPage held before.
    DisposableEffect(page.value) {
        val shown = page.value
        onDispose {
            previousPage.value = lastPage.value
            lastPage.value = shown
        }
    }
    // Runs when AppScaffold leaves composition. Covers are cached first, so a later
    // withCachedCover can restore them, and then the favorites list is saved.
    DisposableEffect(Unit) {
        onDispose {
            favoriteBooks.forEach { cacheCover(prefsStore, it) }
            shelfStore.saveFavorites(favoriteBooks)
        }
    }
    // rememberUpdatedState lets the listener registered once below read the current page, and lets
    // ReaderScreen's back action read the last page, without re-registering on each page change.
    val latestPage = rememberUpdatedState(page.value)
    val latestLastPage = rememberUpdatedState(lastPage.value)
    DisposableEffect(Unit) {
        val listener = object : Player.Listener {
            override fun onIsLoadingChanged(isLoading: Boolean) {
                // The loading state follows the player's loading flag only while the player page
                // is shown.
                if (latestPage.value == PlayerPage) setLoading(loading, isLoading)
            }
        }
        playerHolder.player?.addListener(listener)
        onDispose { playerHolder.player?.removeListener(listener) }
    }
    // Each return to the home page replaces both lists with what is stored on disk, so saves made
    // on other pages show up there.
    LaunchedEffect(page.value) {
        if (page.value == HomePage) {
            favoriteBooks.clear()
            favoriteBooks.addAll(loadFavorites(shelfStore, prefsStore))
            historyBooks.clear()
            historyBooks.addAll(loadHistory(shelfStore, prefsStore))
        }
    }
    // 一集播完后顺序播放下一集
    LaunchedEffect(completionTick.value) {
        // Skips the initial run, when no episode has ended yet.
        if (completionTick.value == 0) return@LaunchedEffect
        val book = currentBook.value ?: return@LaunchedEffect
        val episodes = episodeList.value
        // The current episode is located with isSameEpisode, so episodes with id 0 are matched by
        // their source page URL.
        val index = episodes.indexOfFirst { isSameEpisode(it, currentEpisode.value) }
        // Stops after the last episode, or when the current one is not in the list. For a
        // 10-episode list ending at index 9, 9 + 1 = 10 is not less than 10, so nothing plays.
        if (index < 0 || index + 1 >= episodes.size) return@LaunchedEffect
        // Plays the next episode without switching pages (openPlayer is false).
        playEpisode(
            playerHolder, scope, page, playbackGeneration, currentBook, currentEpisode, episodeList,
            loading, dialogOpen, playbackError, historyBooks, shelfStore, favoriteBooks,
            lastProgressSaveAt, book, episodes, index + 1, false,
        )
    }
    // 播放中每秒尝试保存进度（updateProgressIfDue 自带 3 秒节流）
    LaunchedEffect(currentBook.value) {
        // The loop lives while a book is set; a change of currentBook cancels and restarts it. A
        // save is attempted only while the player is actually playing.
        while (currentBook.value != null) {
            delay(1_000)
            val player = playerHolder.player
            if (player?.isPlaying == true) updateProgressIfDue(historyBooks, shelfStore, favoriteBooks, currentBook, currentEpisode, lastProgressSaveAt, player.currentPosition, playerHolder.duration(), false)
        }
    }
    // The bottom bar, with error text, mini player and tab navigation, is shown only on the home
    // page.
    Scaffold(
        bottomBar = {
            if (page.value == HomePage) {
                Column {
                    playbackError.value?.let { Text(it, color = Color.Red, modifier = Modifier.padding(horizontal = 16.dp)) }
                    FloatingPlayer(
                        book = currentBook.value,
                        episode = currentEpisode.value,
                        playerHolder = playerHolder,
                        playing = playing.value,
                        onClick = { page.value = PlayerPage },
                        onTogglePlay = {
                            val player = playerHolder.player
                            if (player != null) {
                                // Toggles against the player's live isPlaying flag; the playing
                                // state follows it through the listener.
                                if (player.isPlaying) player.pause() else player.play()
                            }
                        },
                    )
                    BottomNavigationBar(currentTab.value, tabs) { currentTab.value = it }
                }
            }
        },
        containerColor = Color.White,
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // DetailPage and ReaderPage are matched by type and PlayerPage and ConsentPage by
            // equality. Every other value, including HomePage, shows the tab screen.
            when (val current = page.value) {
                is DetailPage -> BookDetailScreen(
                    page = current,
                    onBack = { page.value = HomePage },
                    onListen = { book, episode ->
                        requestPlay(
                            pendingBook, pendingEpisode, openPlayer, needsAd, panelVisible, adManager, page,
                            playerHolder, scope, playbackGeneration, currentBook, currentEpisode, episodeList,
                            loading, dialogOpen, playbackError, historyBooks, shelfStore, favoriteBooks,
                            repository, lastProgressSaveAt, book, episode, showPanel = false,
                        )
                    },
                    onRead = { book, episode ->
                        pendingBook.value = book
                        pendingEpisode.value = episode
                        needsAd.value = readerAdEnabled.value
                        continueReading(adManager, pendingBook, pendingEpisode, needsAd, historyBooks, shelfStore, favoriteBooks, lastPage, page)
                    },
                )
                is ReaderPage -> ReaderScreen(page = current, onBack = { page.value = latestLastPage.value })
                PlayerPage -> PlayerScreen(
                    playerHolder = playerHolder,
                    book = currentBook.value,
                    episode = currentEpisode.value,
                    speed = playbackSpeed,
                    onBack = { page.value = HomePage },
                )
                // Refreshes the cached consent state before switching to the home page.
                ConsentPage -> ConsentScreen(
                    onAccepted = {
                        consentState.value = ConsentManager.currentState()
                        page.value = HomePage
                    },
                )
                else -> MainTabScreen(
                    tab = currentTab.value,
                    config = config,
                    contentStore = contentStore,
                    favorites = favoriteBooks,
                    history = historyBooks,
                    refreshKey = refreshKey.value,
                    onOpenBook = { updateBookType(page, it) },
                )
            }
        }
    }
}

/**
 * Draws the title gradient as a placeholder and layers the remote cover over it when a URL can be
 * formed.
 */
@Composable
fun BookCover(book: BookSummary, modifier: Modifier, circular: Boolean = false) {
    val shape = if (circular) CircleShape else RoundedCornerShape(8.dp)
    // Audio books always use the API base. Other books use the library base only when sourceId is
    // null or blank.
    val isAudio = book.type == "audio"
    // 根据书籍类型选择对应的 API 地址
    val baseUrl = if (isAudio) ApiConfig.apiBaseUrl() else if (book.sourceId.isNullOrBlank()) ApiConfig.libraryBaseUrl() else ApiConfig.apiBaseUrl()
    // 封面优先：coverUrl > 后端封面接口
    val coverUrl = book.coverUrl?.takeIf { it.isNotBlank() }
        ?: if (book.id > 0) "$baseUrl/api/books/${book.id}/cover" else null
    // Joins id, source URL, cover URL and title, so a change to any of them recreates the
    // AsyncImage instead of reusing it. Book 12 with no source URL gives "12||url|title".
    val imageKey = listOf(book.id.toString(), book.sourceUrl ?: "", coverUrl ?: "", book.title).joinToString("|")
    // 渐变底色始终在下层，封面图加载后覆盖其上
    Box(modifier = modifier.clip(shape), contentAlignment = Alignment.TopStart) {
        CoverBlock(title = book.title, modifier = Modifier.fillMaxSize(), circular = circular)
        // With a blank coverUrl and an id of 0 or less there is no URL, and only the gradient
        // block is drawn.
        if (coverUrl != null) {
            key(imageKey) {
                AsyncImage(
                    model = coverUrl,
                    contentDescription = book.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

/**
 * Renders only the tabs passed in, so tabs hidden by config never appear. Selection is reported
 * through onSelect, and the caller owns the selected value.
 */
@Composable
fun BottomNavigationBar(selected: MainTab, tabs: List<MainTab>, onSelect: (MainTab) -> Unit) {
    val selectedColor = Color(0xFFFFB400)
    val normalColor = Color(0xFF333333)
    NavigationBar(containerColor = Color.White, tonalElevation = 0.dp) {
        tabs.forEach { tab ->
            val isSelected = tab == selected
            NavigationBarItem(
                selected = isSelected,
                onClick = { onSelect(tab) },
                icon = { BottomTabIcon(tab, selected = isSelected) },
                label = { Text(tab.label, color = if (isSelected) selectedColor else normalColor) },
            )
        }
    }
}

/**
 * The glyph is a square outline for Home and a circle outline for every other tab, drawn over a
 * faint disc that is visible only when selected.
 */
@Composable
fun BottomTabIcon(tab: MainTab, selected: Boolean) {
    // 选中为橙色，未选中为深灰色
    val color = if (selected) Color(0xFFFFB400) else Color(0xFF4A4A4A)
    val circleColor = Color(0xFFFFB400).copy(alpha = if (selected) 0.15f else 0f)
    Canvas(modifier = Modifier.size(28.dp)) {
        drawCircle(color = circleColor, radius = size.minDimension / 2f)
        // On the 28dp canvas the glyph half-size is 7dp, which gives a 14dp square or a 7dp-radius
        // circle inside a 14dp-radius disc.
        val glyphRadius = size.minDimension / 4f
        val stroke = Stroke(width = 2.dp.toPx())
        if (tab == MainTab.Home) {
            drawRect(
                color = color,
                topLeft = Offset(center.x - glyphRadius, center.y - glyphRadius),
                size = Size(glyphRadius * 2f, glyphRadius * 2f),
                style = stroke,
            )
        } else {
            drawCircle(color = color, radius = glyphRadius, style = stroke)
        }
    }
}

/**
 * Gradient placeholder showing at most the first four characters of the title; a six-character
 * title shows only its first four.
 */
@Composable
fun CoverBlock(title: String, modifier: Modifier, circular: Boolean) {
    Box(
        modifier = modifier
            .clip(if (circular) CircleShape else RoundedCornerShape(8.dp))
            .background(Brush.linearGradient(listOf(Color(0xFFB62323), Color(0xFFE0B044), Color(0xFF2D2F31)))).padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title.take(4),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * Mini player for the home page; it renders nothing while no book is current.
 */
@Composable
fun FloatingPlayer(
    book: BookSummary?,
    episode: Episode?,
    playerHolder: PlayerHolder, // 播放器持有者，用于获取实时状态
    playing: Boolean,
    onClick: () -> Unit,
    onTogglePlay: () -> Unit,
) {
    if (book == null) return

    // 封面旋转动画（播放时旋转）
    val infiniteTransition = rememberInfiniteTransition(label = "floating-cover")
    // One full turn every 8 seconds, restarting from 0 degrees.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(8000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "floating-cover-rotation",
    )
    // Rotation is read only while playing, and reading it during composition makes this bar
    // recompose on animation frames, which also refreshes the position text below. When paused,
    // the cover returns to 0 degrees.
    val coverRotation = if (playing) rotation else 0f

    // 迷你播放条
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFFFF6D8))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // 封面缩略图（圆形旋转）
        BookCover(book, Modifier.size(44.dp).rotate(coverRotation), circular = true)
        Spacer(Modifier.width(10.dp))
        // 中间：分集名（上）+ 进度（下）
        Column(modifier = Modifier.weight(1f)) {
            // Shows the episode title, or the book title when no episode is set.
            val subtitle = episode?.title ?: book.title
            Text(subtitle, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // 播放进度，从 playerHolder 获取
            val pos = playerHolder.player?.currentPosition ?: 0L
            val dur = playerHolder.duration()
            Text(
                "${formatTime(pos)} / ${formatTime(dur)}",
                color = Color(0xFF6F6F6F), fontSize = 12.sp,
            )
        }
        // 播放/暂停按钮
        IconButton(onClick = { onTogglePlay() }) {
            Icon(
                imageVector = if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (playing) "暂停" else "播放",
            )
        }
        IconButton(onClick = {}) {
            Icon(Icons.Default.Close, contentDescription = null)
        }
    }
}

// 橙色主操作按钮
@Composable
fun PrimaryAction(text: String, onClick: () -> Unit, modifier: Modifier) {
    Button(
        onClick = onClick,
        modifier = modifier.height(44.dp),
        shape = RoundedCornerShape(22.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE9B91F), contentColor = Color(0xFF222222)),
        contentPadding = PaddingValues(horizontal = 18.dp),
    ) { Text(text) }
}

/**
 * An exact title match wins. Otherwise the first episode whose title contains the wanted text, or
 * is contained in it, is returned. Null or blank input returns null. Wanted "Part 2" with titles
 * "Intro" and "Part 2 - End" returns the second through containment.
 */
fun findEpisodeByTitle(episodes: List<Episode>, title: String?): Episode? {
    val wanted = title?.takeIf { it.isNotBlank() } ?: return null
    return episodes.firstOrNull { episode -> episode.title == wanted }
        ?: episodes.firstOrNull { episode -> episode.title.contains(wanted) || wanted.contains(episode.title) }
}

/**
 * Checks the given summary, then the entry with the same id in the first list, then in the second
 * list. It returns the saved position of the first record whose episode matches the requested one
 * and whose position is positive, and 0 otherwise. A null episode always yields 0.
 */
fun resumePositionMs(
    shelfBooks: SnapshotStateList<BookSummary>,
    historyBooks: SnapshotStateList<BookSummary>,
    summary: BookSummary,
    episode: Episode?,
): Long {
    // 只有同一集才复用上次进度，切集时从 0 开始。
    val candidates = listOfNotNull(summary, shelfBooks.firstOrNull { it.id == summary.id }, historyBooks.firstOrNull { it.id == summary.id })
    val saved = candidates.firstOrNull { book ->
        val saveEpisode = episode ?: return@firstOrNull false
        val lastEpisodeId = book.lastEpisodeId
        val lastSourcePageUrl = book.lastEpisodeSourcePageUrl
        val lastTitle = book.lastEpisodeTitle
        // Three ways count as the same episode. First, a positive id equal to lastEpisodeId.
        // Second, the episode URL's hashCode equal to lastEpisodeId, which is how copyWithProgress
        // stores an episode whose id is 0. Third, equal source page URLs, or, when no episode id was
        // saved, titles where one contains the other.
        val sameEpisode = (
            lastEpisodeId != null && (
                (saveEpisode.id > 0 && saveEpisode.id == lastEpisodeId) ||
                    (!saveEpisode.sourcePageUrl.isNullOrBlank() && saveEpisode.sourcePageUrl.hashCode() == lastEpisodeId)
                )
            ) ||
            (!lastSourcePageUrl.isNullOrBlank() && lastSourcePageUrl == saveEpisode.sourcePageUrl) ||
            (
                lastEpisodeId == null && !lastTitle.isNullOrBlank() && (
                    saveEpisode.title == lastTitle ||
                        saveEpisode.title.contains(lastTitle) ||
                        lastTitle.contains(saveEpisode.title)
                    )
                )
        // A zero or missing saved position disqualifies a record, so the search moves on to the
        // next candidate.
        sameEpisode && (book.lastPlaybackPositionMs ?: 0L) > 0L
    }?.lastPlaybackPositionMs
    return saved?.takeIf { it >= 0L } ?: 0L
}

/**
 * Takes the first non-null title in this order: the summary itself, the first list's entry with
 * the same id, then the second list's; null if none has one.
 */
fun lastEpisodeTitle(
    shelfBooks: SnapshotStateList<BookSummary>,
    historyBooks: SnapshotStateList<BookSummary>,
    summary: BookSummary,
): String? {
    // 优先保留播放时写入的分集标题。
    return summary.lastEpisodeTitle
        ?: shelfBooks.firstOrNull { it.id == summary.id }?.lastEpisodeTitle
        ?: historyBooks.firstOrNull { it.id == summary.id }?.lastEpisodeTitle
}

// 阅读入口进度优先用页码，否则在 fallbackPage 大于 50 时使用它。
fun readerStartPage(progress: ReaderProgressState?): Int {
    // Page 12 returns 12. Page 0 with fallbackPage 80 returns 80. Page 0 with fallbackPage 30
    // returns 0, and a null progress returns 0.
    val page = progress?.page ?: 0
    if (page > 0) return page
    val useFallback = (progress?.fallbackPage ?: 0) > 50
    return if (useFallback) (progress?.fallbackPage?.takeIf { it >= 0 } ?: 0) else 0
}

// 把书顶到列表最前，同 id 的旧记录先移除。
fun addToTop(books: MutableList<BookSummary>, book: BookSummary) {
    // Removing by id first keeps at most one entry per id, so adding a book again moves it to the
    // top instead of duplicating it.
    books.removeAll { it.id == book.id }
    books.add(0, book)
}

// 分钟:秒 格式化，播放器进度时间显示用。
fun formatTime(ms: Long): String {
    // Negative input clamps to 0. 125,000 ms becomes 125 s and prints "2:05". Minutes do not roll
    // over into hours, so 3,600,000 ms prints "60:00".
    val totalSeconds = (ms.coerceAtLeast(0L) / 1_000L).toInt()
    val m = totalSeconds / 60
    val s = totalSeconds % 60
    return "${m}:${s.toString().padStart(2, '0')}"
}

/**
 * Stamps the summary with the episode, position, duration and the current time, and keeps
 * favoritedAtMillis from the matching favorite when there is one. Negative positions clamp to 0, a
 * duration of 0 or less is stored as null, and a null or blank type becomes "audio".
 */
fun copyWithProgress(
    favoriteBooks: SnapshotStateList<BookSummary>,
    summary: BookSummary,
    episode: Episode?,
    positionMs: Long,
    durationMs: Long,
): BookSummary {
    val existing = favoriteBooks.firstOrNull { it.id == summary.id }
    // 分集 id 无效时用分集页 URL 的哈希代替
    val episodeId = when {
        // Without an episode the stored id is null. A positive id is kept; otherwise the hashCode
        // of the source page URL is stored, or null when that URL is null, and resumePositionMs
        // matches against that hash.
        episode == null -> null
        episode.id > 0 -> episode.id
        else -> episode.sourcePageUrl?.hashCode()
    }
    // 类型为空时按听书处理
    return summary.copy(
        lastEpisodeTitle = episode?.title,
        lastListenedAtMillis = System.currentTimeMillis(),
        favoritedAtMillis = existing?.favoritedAtMillis ?: summary.favoritedAtMillis,
        lastEpisodeId = episodeId,
        lastEpisodeSourcePageUrl = episode?.sourcePageUrl,
        lastPlaybackPositionMs = positionMs.coerceAtLeast(0L),
        lastPlaybackDurationMs = durationMs.takeIf { it > 0L },
        type = summary.type?.takeIf { it.isNotBlank() } ?: "audio",
    )
}

/**
 * Stores the cover URL under a key built from the source URL's hashCode and does nothing when
 * either URL is null or blank. withCachedCover reads the same key back.
 */
fun cacheCover(prefs: PrefsStore, summary: BookSummary) {
    val url = summary.sourceUrl?.takeIf { it.isNotBlank() } ?: return
    val cover = summary.coverUrl?.takeIf { it.isNotBlank() } ?: return
    prefs.putString("welfare_cover_" + url.hashCode(), cover)
}

// 播放指定分集：递增播放代数、停止当前播放，再在协程中开播。
fun playEpisode(
    playerHolder: PlayerHolder,
    scope: CoroutineScope,
    page: MutableState<UiPageState>,
    playbackGeneration: MutableState<Int>,
    currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>,
    episodeList: MutableState<List<Episode>>,
    loading: MutableState<Boolean>,
    dialogOpen: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    historyBooks: SnapshotStateList<BookSummary>,
    shelfStore: BookshelfStore,
    favoriteBooks: SnapshotStateList<BookSummary>,
    lastProgressSaveAt: MutableState<Long>,
    book: BookSummary,
    episodes: List<Episode>,
    index: Int,
    openPlayer: Boolean,
) {
    // An index outside the list returns before any state is touched.
    val episode = episodes.getOrNull(index) ?: return
    if (openPlayer) {
        page.value = PlayerPage
    }
    // Bumping the generation before launching means a later call made before this coroutine runs
    // makes it return without playing: after two quick taps the generation is 5, so the coroutine
    // that captured 4 exits.
    playbackGeneration.value = readIntState(playbackGeneration) + 1
    val generation = playbackGeneration.value
    PlaybackSession.reset()
    playerHolder.stop()
    // The current book is always marked audio here, whatever type the passed book had.
    currentBook.value = book.copy(type = "audio")
    currentEpisode.value = episode
    episodeList.value = episodes
    setLoading(loading, false)
    setDialogOpen(dialogOpen, false)
    playbackError.value = null
    scope.launch {
        // 期间又发起了新的播放则放弃本次
        if (readIntState(playbackGeneration) != generation) return@launch
        // Resetting the save time lets the first progress save after this start happen at once.
        lastProgressSaveAt.value = 0L
        playerHolder.play(episode, resumePositionMs(historyBooks, favoriteBooks, book, episode))
    }
}

// 继续阅读：需要时先看激励广告，再打开阅读页。
fun continueReading(
    adManager: AdManager,
    pendingBook: MutableState<BookSummary?>,
    pendingEpisode: MutableState<Episode?>,
    needsAd: MutableState<Boolean>,
    historyBooks: SnapshotStateList<BookSummary>,
    shelfStore: BookshelfStore,
    favoriteBooks: SnapshotStateList<BookSummary>,
    returnPage: MutableState<UiPageState>,
    page: MutableState<UiPageState>,
) {
    // Without a pending book there is nothing to open.
    val book = pendingBook.value ?: return
    val episode = pendingEpisode.value
    if (needsAd.value) {
        // When an ad is required, opening waits for the ad callback, which first clears needsAd.
        adManager.showRewardedAd("REWARDED_READER") {
            setNeedsAd(needsAd, false)
            openBook(historyBooks, book, episode, shelfStore, favoriteBooks, returnPage, page)
        }
    } else {
        openBook(historyBooks, book, episode, shelfStore, favoriteBooks, returnPage, page)
    }
}

// 打开阅读：
// 1. 记入阅读历史并置顶
// 2. 已收藏时更新收藏中的最近打开时间
// 3. 返回页设为详情页，当前页切到阅读页
fun openBook(
    historyBooks: SnapshotStateList<BookSummary>,
    book: BookSummary,
    episode: Episode?,
    shelfStore: BookshelfStore,
    favoriteBooks: SnapshotStateList<BookSummary>,
    returnPage: MutableState<UiPageState>,
    page: MutableState<UiPageState>,
) {
    // The history entry and any favorite get the same timestamp.
    val now = System.currentTimeMillis()
    addToTop(historyBooks, book.copy(lastEpisodeTitle = episode?.title, lastListenedAtMillis = now))
    shelfStore.saveHistory(historyBooks)
    val favoriteIndex = favoriteBooks.indexOfFirst { it.id == book.id }
    if (favoriteIndex >= 0) {
        // Only lastListenedAtMillis changes on the favorite; its other fields, saved playback
        // progress included, stay as they were.
        favoriteBooks[favoriteIndex] = favoriteBooks[favoriteIndex].copy(lastListenedAtMillis = now)
        shelfStore.saveFavorites(favoriteBooks)
    }
    // The return target is a DetailPage with the flag false, whereas updateBookType opens details
    // from a list with true.
    returnPage.value = DetailPage(book.id, false, book.type)
    page.value = ReaderPage(book.id, episode?.id)
}

// 开始听书：需要时先切到播放页，需要广告时广告完成后再开播。
fun listenWithAd(
    adManager: AdManager,
    pendingBook: MutableState<BookSummary?>,
    pendingEpisode: MutableState<Episode?>,
    openPlayer: MutableState<Boolean>,
    needsAd: MutableState<Boolean>,
    page: MutableState<UiPageState>,
    playerHolder: PlayerHolder,
    scope: CoroutineScope,
    playbackGeneration: MutableState<Int>,
    currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>,
    episodeList: MutableState<List<Episode>>,
    loading: MutableState<Boolean>,
    dialogOpen: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    historyBooks: SnapshotStateList<BookSummary>,
    shelfStore: BookshelfStore,
    favoriteBooks: SnapshotStateList<BookSummary>,
    repository: BookRepository,
    lastProgressSaveAt: MutableState<Long>,
) {
    // The pending values are read once here, so changes to them while the ad runs do not affect
    // what plays.
    val book = pendingBook.value ?: return
    val episode = pendingEpisode.value
    val showPlayer = openPlayer.value
    val adRequired = needsAd.value
    // The switch to the player page happens before the ad is requested, not after it finishes.
    if (showPlayer) {
        page.value = PlayerPage
    }
    if (adRequired) {
        // 先弹广告，广告完成后再开播
        adManager.showRewardedAd("REWARDED_LISTEN") {
            setNeedsAd(needsAd, false)
            startListening(playerHolder, book, episode, scope, playbackGeneration, currentBook, currentEpisode, episodeList, loading, dialogOpen, playbackError, historyBooks, shelfStore, favoriteBooks, repository, lastProgressSaveAt)
        }
        return
    }
    startListening(playerHolder, book, episode, scope, playbackGeneration, currentBook, currentEpisode, episodeList, loading, dialogOpen, playbackError, historyBooks, shelfStore, favoriteBooks, repository, lastProgressSaveAt)
}

// 停止当前播放并重置状态，再在协程中加载分集并开播。
fun startListening(
    playerHolder: PlayerHolder,
    book: BookSummary,
    episode: Episode?,
    scope: CoroutineScope,
    playbackGeneration: MutableState<Int>,
    currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>,
    episodeList: MutableState<List<Episode>>,
    loading: MutableState<Boolean>,
    dialogOpen: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    historyBooks: SnapshotStateList<BookSummary>,
    shelfStore: BookshelfStore,
    favoriteBooks: SnapshotStateList<BookSummary>,
    repository: BookRepository,
    lastProgressSaveAt: MutableState<Long>,
) {
    // Same generation bump as playEpisode. Here the check matters mostly after the suspending
    // episode load.
    playbackGeneration.value = readIntState(playbackGeneration) + 1
    val generation = playbackGeneration.value
    PlaybackSession.reset()
    playerHolder.stop()
    currentBook.value = book
    currentEpisode.value = episode
    // The list stays empty until the load finishes, so the auto-advance effect finds no next
    // episode in the meantime.
    episodeList.value = emptyList()
    setLoading(loading, false)
    setDialogOpen(dialogOpen, false)
    playbackError.value = null
    scope.launch {
        val episodes = repository.loadEpisodes(book)
        // Checked after the suspending load, because another start may have begun while episodes
        // were loading.
        if (readIntState(playbackGeneration) != generation) return@launch
        episodeList.value = episodes
        // Choice order: the requested episode, then the one whose title matches the last saved
        // episode title, then the first episode. An empty list ends here, with the book still set
        // but nothing playing.
        val target = episode
            ?: findEpisodeByTitle(episodes, lastEpisodeTitle(historyBooks, favoriteBooks, book))
            ?: episodes.firstOrNull()
            ?: return@launch
        currentEpisode.value = target
        lastProgressSaveAt.value = 0L
        // The resume position is looked up for the chosen target, so a different episode starts
        // from 0 unless its own progress was saved.
        playerHolder.play(target, resumePositionMs(historyBooks, favoriteBooks, book, target))
    }
}

// 可直接播放的听书：
// 1. 类型为 audio 且有 sourceUrl
// 2. 不是福利书
// 3. 来源为 banner 或没有 sourceId
fun isStreamableAudio(summary: BookSummary): Boolean =
    summary.type == "audio" &&
        !summary.sourceUrl.isNullOrBlank() &&
        !isWelfareBook(summary) &&
        (summary.source == "banner" || summary.sourceId.isNullOrBlank())

// 听书书籍的分集只有分集页 URL（id 为 0）时返回 true。
fun hasEpisodeSourcePage(summary: BookSummary, episode: Episode?): Boolean =
    summary.type == "audio" &&
        !summary.sourceUrl.isNullOrBlank() &&
        episode != null &&
        episode.id == 0 &&
        !episode.sourcePageUrl.isNullOrBlank()

/**
 * A book counts here when its source is "welfare", or when it is a reading book whose id equals
 * its sourceUrl's hashCode.
 */
fun isWelfareBook(summary: BookSummary): Boolean =
    summary.source == "welfare" || (!summary.sourceUrl.isNullOrBlank() && summary.type == "reading" && summary.id == summary.sourceUrl.hashCode())

/**
 * This and the setters below assign the state directly and do nothing else.
 */
fun setLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

fun setDialogOpen(value: MutableState<Boolean>, open: Boolean) {
    value.value = open
}

fun readIntState(value: MutableState<Int>): Int = value.value

fun setSheetVisible(value: MutableState<Boolean>, visible: Boolean) {
    value.value = visible
}

fun setNeedsAd(needsAd: MutableState<Boolean>, needed: Boolean) {
    needsAd.value = needed
}

/**
 * With showResetPanel true, it only records the request, sets needsAd and shows the panel.
 * Otherwise it loads the book's episodes in a coroutine and plays the requested episode, or the
 * first one, from position 0. It does not bump playbackGeneration or stop the current playback
 * first.
 */
fun requestListen(
    pendingBook: MutableState<BookSummary?>,
    pendingEpisode: MutableState<Episode?>,
    needsAd: MutableState<Boolean>,
    openPlayer: MutableState<Boolean>,
    panelVisible: MutableState<Boolean>,
    adManager: AdManager,
    scope: CoroutineScope,
    playerHolder: PlayerHolder,
    repository: BookRepository,
    currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>,
    episodeList: MutableState<List<Episode>>,
    loading: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    book: BookSummary,
    episode: Episode?,
    showResetPanel: Boolean,
) {
    pendingBook.value = book
    pendingEpisode.value = episode
    setNeedsAd(needsAd, showResetPanel)
    openPlayer.value = true
    if (showResetPanel) {
        setSheetVisible(panelVisible, true)
        return
    }
    if (needsAd.value) {
        adManager.showRewardedAd("REWARDED_LISTEN") {
            setNeedsAd(needsAd, false)
            scope.launch {
                val episodes = repository.loadEpisodes(book)
                currentBook.value = book
                episodeList.value = episodes
                // A null requested episode falls back to the first loaded one; with no episodes
                // nothing is played.
                currentEpisode.value = episode ?: episodes.firstOrNull()
                setLoading(loading, false)
                playbackError.value = null
                currentEpisode.value?.let { playerHolder.play(it, 0L) }
            }
        }
        return
    }
    scope.launch {
        val episodes = repository.loadEpisodes(book)
        currentBook.value = book
        episodeList.value = episodes
        currentEpisode.value = episode ?: episodes.firstOrNull()
        setLoading(loading, false)
        playbackError.value = null
        currentEpisode.value?.let { playerHolder.play(it, 0L) }
    }
}

// 可播放时长文本估算
fun estimateDurationMs(speed: Float, position: Int): Long {
    // Speed is clamped to at least 0.1 before scaling by 4.8, so a zero or negative speed never
    // divides by zero. Speed 1.0 and position 480 give 480 / 4.8 * 1000 = 100,000 ms, speed 2.0
    // halves that to 50,000 ms, and a negative position gives 0.
    val effectiveSpeed = speed.coerceAtLeast(0.1f) * 4.8f
    return (position.coerceAtLeast(0) / effectiveSpeed * 1_000).toLong().coerceAtLeast(0L)
}

// 收藏数据走本地持久化，这里负责从磁盘 hydrate 内存列表。
fun loadFavorites(shelfStore: BookshelfStore, prefs: PrefsStore): ArrayList<BookSummary> {
    // Entries missing a cover get one from the prefs cache. If any entry changed, the list no
    // longer equals what was loaded and is written back, so the cover is kept in the shelf store
    // too.
    val loaded = shelfStore.load("library_favorites_v1")
    val favorites = ArrayList(loaded.map { withCachedCover(prefs, it) })
    if (favorites != loaded) shelfStore.saveFavorites(favorites)
    return favorites
}

// 历史数据也走本地持久化。
fun loadHistory(shelfStore: BookshelfStore, prefs: PrefsStore): ArrayList<BookSummary> {
    // Same cover backfill and write-back as loadFavorites, using the history key and saveHistory.
    val loaded = shelfStore.load("library_history_v1")
    val history = ArrayList(loaded.map { withCachedCover(prefs, it) })
    if (history != loaded) shelfStore.saveHistory(history)
    return history
}

// 打开书籍详情页；可直接播放的听书附带 audio 类型的副本。
fun updateBookType(page: MutableState<UiPageState>, book: BookSummary) {
    // A null or blank type counts as reading. Only a streamable audio book carries an audio-typed
    // copy of itself in the DetailPage; any other book passes just its id, the flag and its type.
    val bookType = book.type?.takeIf { it.isNotBlank() } ?: "reading"
    page.value = if (bookType == "audio" && isStreamableAudio(book)) {
        DetailPage(book.id, true, "audio", book.copy(type = "audio"))
    } else {
        DetailPage(book.id, true, bookType)
    }
}

// 点播放：记下待播书和分集；需要弹面板时只弹面板，否则直接开始听书。
fun requestPlay(
    pendingBook: MutableState<BookSummary?>,
    pendingEpisode: MutableState<Episode?>,
    openPlayer: MutableState<Boolean>,
    needsAd: MutableState<Boolean>,
    panelVisible: MutableState<Boolean>,
    adManager: AdManager,
    page: MutableState<UiPageState>,
    playerHolder: PlayerHolder,
    scope: CoroutineScope,
    playbackGeneration: MutableState<Int>,
    currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>,
    episodeList: MutableState<List<Episode>>,
    loading: MutableState<Boolean>,
    dialogOpen: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    historyBooks: SnapshotStateList<BookSummary>,
    shelfStore: BookshelfStore,
    favoriteBooks: SnapshotStateList<BookSummary>,
    repository: BookRepository,
    lastProgressSaveAt: MutableState<Long>,
    book: BookSummary,
    episode: Episode? = null,
    showPanel: Boolean = true,
) {
    // showPanel also sets the ad flag. When it is true, the request is stored and the panel shown.
    // When it is false, needsAd is false and openPlayer true, so listenWithAd switches to the
    // player page and starts playback straight away.
    pendingBook.value = book
    pendingEpisode.value = episode
    openPlayer.value = true
    setNeedsAd(needsAd, showPanel)
    if (showPanel) {
        setSheetVisible(panelVisible, true)
        return
    }
    listenWithAd(
        adManager, pendingBook, pendingEpisode, openPlayer, needsAd, page, playerHolder, scope,
        playbackGeneration, currentBook, currentEpisode, episodeList, loading, dialogOpen, playbackError,
        historyBooks, shelfStore, favoriteBooks, repository, lastProgressSaveAt,
    )
}

/**
 * Either stores the whole selection (book, episode list, index, reload flag) and shows the panel
 * with an ad required, or plays the episode at index at once. On the immediate path, isReload is
 * passed as playEpisode's openPlayer argument, so it decides whether the page switches to the
 * player.
 */
fun dispatchEpisodeSelection(
    pendingBook: MutableState<BookSummary?>,
    pendingEpisodes: MutableState<List<Episode>>,
    pendingIndex: MutableState<Int>,
    pendingReload: MutableState<Boolean>,
    needsAd: MutableState<Boolean>,
    openPlayer: MutableState<Boolean>,
    panelVisible: MutableState<Boolean>,
    playerHolder: PlayerHolder,
    scope: CoroutineScope,
    page: MutableState<UiPageState>,
    playbackGeneration: MutableState<Int>,
    currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>,
    episodeList: MutableState<List<Episode>>,
    loading: MutableState<Boolean>,
    dialogOpen: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    historyBooks: SnapshotStateList<BookSummary>,
    shelfStore: BookshelfStore,
    favoriteBooks: SnapshotStateList<BookSummary>,
    lastProgressSaveAt: MutableState<Long>,
    book: BookSummary,
    episodes: List<Episode>,
    index: Int,
    isReload: Boolean,
    showResetPanel: Boolean,
) {
    if (showResetPanel) {
        pendingBook.value = book
        pendingEpisodes.value = episodes
        pendingIndex.value = index
        pendingReload.value = isReload
        setNeedsAd(needsAd, true)
        openPlayer.value = true
        setSheetVisible(panelVisible, true)
    } else {
        playEpisode(
            playerHolder, scope, page,
            playbackGeneration, currentBook, currentEpisode, episodeList,
            loading, dialogOpen, playbackError,
            historyBooks, shelfStore, favoriteBooks, lastProgressSaveAt,
            book, episodes, index, isReload,
        )
    }
}

/**
 * Returns the summary unchanged if it already has a cover, has no source URL, or has nothing
 * non-blank cached; otherwise it returns a copy with the cached cover URL. A null preferences
 * object also leaves the summary unchanged.
 */
fun withCachedCover(prefs: PrefsStore, summary: BookSummary): BookSummary {
    if (!summary.coverUrl.isNullOrBlank()) return summary
    val landingPageUrl = summary.sourceUrl?.takeIf { it.isNotBlank() } ?: return summary
    val cachedCover = prefs.preferences?.getString("welfare_cover_" + landingPageUrl.hashCode(), null)?.takeIf { it.isNotBlank() }
    return summary.copy(coverUrl = cachedCover ?: return summary)
}

// 判断两集是否为同一集：两侧 id 都有效时比较 id，否则比较分集页 URL。
fun isSameEpisode(a: Episode?, b: Episode?): Boolean {
    // Null on either side is never the same episode.
    if (a == null || b == null) return false
    // Ids decide only when both are positive: ids 3 and 5 differ even with equal URLs, while ids 0
    // and 7 with equal non-blank source page URLs count as the same episode.
    if (a.id > 0 && b.id > 0) return a.id == b.id
    return a.sourcePageUrl?.isNotBlank() == true &&
        a.sourcePageUrl == b.sourcePageUrl
}

// 保存播放进度：非强制保存时 3 秒内只保存一次。
fun updateProgressIfDue(
    historyBooks: SnapshotStateList<BookSummary>,
    shelfStore: BookshelfStore,
    favoriteBooks: SnapshotStateList<BookSummary>,
    currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>,
    lastProgressSave: MutableState<Long>,
    positionMs: Long,
    durationMs: Long,
    force: Boolean,
) {
    // Both a current book and a current episode are needed; without either nothing is saved.
    val book = currentBook.value ?: return
    val episode = currentEpisode.value ?: return
    val now = System.currentTimeMillis()
    // With the last save at 10,000 ms, a call at 12,500 ms is skipped and a call at 13,000 ms
    // saves. force skips the wait.
    if (!force && now - lastProgressSave.value < 3_000) return
    lastProgressSave.value = now
    val updated = copyWithProgress(
        favoriteBooks, book, episode, positionMs, durationMs,
    )
    // History always gets the updated record moved to the top and saved. Favorites are only
    // updated in place and never added here.
    addToTop(historyBooks, updated)
    shelfStore.saveHistory(historyBooks)
    val favoriteIndex = favoriteBooks.indexOfFirst { it.id == book.id }
    if (favoriteIndex >= 0) {
        // Only the progress fields are copied onto the existing favorite, so its own title, cover
        // and favorite time stay as stored.
        favoriteBooks[favoriteIndex] = favoriteBooks[favoriteIndex].copy(
            lastEpisodeTitle = updated.lastEpisodeTitle,
            lastListenedAtMillis = updated.lastListenedAtMillis,
            lastEpisodeId = updated.lastEpisodeId,
            lastEpisodeSourcePageUrl = updated.lastEpisodeSourcePageUrl,
            lastPlaybackPositionMs = updated.lastPlaybackPositionMs,
            lastPlaybackDurationMs = updated.lastPlaybackDurationMs,
        )
        shelfStore.saveFavorites(favoriteBooks)
    }
}
