/*
 * Compose pages for the app: first-run consent, the main tabs, book detail, the text reader and
 * the audio player. Each page loads its data in a LaunchedEffect keyed by what it shows and keeps
 * the result in remembered state keyed the same way. A failure becomes a red "加载失败" line, while
 * ensureActive rethrows cancellation, so a page left mid-load shows no error. Pages report taps
 * through callbacks such as onOpenBook, onListen and onBack, and never change routes themselves.
 */
package com.priratra.chengziqipao

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import consent.ConsentManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import mapping.toBookSummary

// 首次启动：说明网络与存储的用途，同意后记下答复。
@Composable
fun ConsentScreen(onAccepted: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center) {
        Text("用户协议与隐私政策", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text("为提供听书与阅读服务，本应用需要使用网络加载书籍、封面与音频，并在本机存储书架、收听记录与设置。请阅读并同意《用户协议》与《隐私政策》后继续使用。")
        Spacer(Modifier.height(24.dp))
        // The answer is recorded before onAccepted, so the caller already sees consent given when
        // it moves on.
        PrimaryAction("同意并继续", { ConsentManager.accept(); onAccepted() }, Modifier.fillMaxWidth())
    }
}

// The server's books for the list tabs: page 1 of the book list, ordered by channel on Category.
class ContentStore {
    private val repository = BookRepository()

    /**
     * Always the first page of 20. On Category, sortedBy is stable and puts a null channel first,
     * so books keep the server's order within each channel.
     */
    suspend fun books(tab: MainTab): List<BookSummary> {
        val books = repository.fetchBooks(1, 20, null, null).items
        return if (tab == MainTab.Category) books.sortedBy { it.channel } else books
    }
}

@Composable
fun MainTabScreen(
    tab: MainTab,
    config: WelfareGateConfig,
    contentStore: ContentStore,
    favorites: List<BookSummary>,
    history: List<BookSummary>,
    refreshKey: Int,
    onOpenBook: (BookSummary) -> Unit,
) {
    // Keyed by tab, so switching tabs starts from an empty list and no error instead of showing
    // the old tab's books.
    val books = remember(tab) { mutableStateOf<List<BookSummary>>(emptyList()) }
    val error = remember(tab) { mutableStateOf<String?>(null) }
    // Only these three tabs load from the server; Shelf and Playing draw the lists passed in.
    val listsServerBooks = tab == MainTab.Home || tab == MainTab.Category || tab == MainTab.Discover
    // A new refreshKey reloads the same tab, and a change of tab cancels a load still running.
    LaunchedEffect(tab, refreshKey) {
        if (!listsServerBooks) return@LaunchedEffect
        // The error is cleared, but the old books stay on screen until the new list arrives.
        error.value = null
        try {
            books.value = contentStore.books(tab)
        } catch (e: Exception) {
            // Rethrows if this effect was cancelled, so a tab change does not show its
            // cancellation as an error.
            ensureActive()
            error.value = "加载失败：${e.message}"
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text(tab.label, Modifier.padding(16.dp), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        when {
            listsServerBooks -> {
                error.value?.let { Text(it, Modifier.padding(16.dp), color = Color.Red) }
                books.value.forEach { BookRow(it, onOpenBook) }
            }
            tab == MainTab.Shelf -> {
                SectionTitle("我的收藏")
                favorites.forEach { BookRow(it, onOpenBook) }
                SectionTitle("收听历史")
                history.forEach { BookRow(it, onOpenBook) }
            }
            // The Playing tab lists the history in the order it is given.
            tab == MainTab.Playing -> history.forEach { BookRow(it, onOpenBook) }
            else -> Text("在线听书与阅读：书籍、封面与音频来自网络，书架与收听记录只保存在本机。", Modifier.padding(16.dp))
        }
    }
}

@Composable
fun SectionTitle(title: String) {
    Text(title, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Color(0xFF6F6F6F), fontWeight = FontWeight.SemiBold)
}

@Composable
fun BookRow(book: BookSummary, onOpenBook: (BookSummary) -> Unit) {
    // clickable comes before padding, so the padded area is tappable too.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onOpenBook(book) }.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BookCover(book, Modifier.size(54.dp, 72.dp))
        Spacer(Modifier.width(12.dp))
        Column {
            Text(book.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(book.author ?: "", color = Color(0xFF6F6F6F), fontSize = 13.sp)
        }
    }
}

// 详情页：封面、简介、听书/阅读入口和分集列表。
@Composable
fun BookDetailScreen(
    page: DetailPage,
    onBack: () -> Unit,
    onListen: (BookSummary, Episode?) -> Unit,
    onRead: ((BookSummary, Episode?) -> Unit)? = null,
) {
    // Detail and error are keyed by bookId, so opening another book resets both.
    val detail = remember(page.bookId) { mutableStateOf<BookDetail?>(null) }
    val error = remember(page.bookId) { mutableStateOf<String?>(null) }
    LaunchedEffect(page.bookId) {
        try {
            detail.value = BookRepository().loadDetail(page.bookId)
        } catch (e: Exception) {
            ensureActive()
            error.value = "加载失败：${e.message}"
        }
    }
    // A book passed with the page shows at once. Otherwise nothing below the error is drawn until
    // the detail loads.
    val book = page.book ?: detail.value?.toBookSummary()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TextButton(onClick = onBack) { Text("返回") }
        error.value?.let { Text(it, Modifier.padding(16.dp), color = Color.Red) }
        if (book == null) return@Column
        Row(Modifier.padding(16.dp)) {
            BookCover(book, Modifier.size(96.dp, 128.dp))
            Spacer(Modifier.width(16.dp))
            Column {
                Text(book.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(book.author ?: "", color = Color(0xFF6F6F6F))
                Spacer(Modifier.height(12.dp))
                Row {
                    // A null episode asks to listen to the book as a whole; the episode rows below
                    // pass their own episode.
                    PrimaryAction("听书", { onListen(book, null) }, Modifier)
                    // Reading is offered only when a handler is given and the book's type is
                    // "reading".
                    if (onRead != null && book.type == "reading") {
                        Spacer(Modifier.width(8.dp))
                        PrimaryAction("阅读", { onRead(book, null) }, Modifier)
                    }
                }
            }
        }
        Text(book.description ?: "", Modifier.padding(horizontal = 16.dp), color = Color(0xFF444444))
        SectionTitle("目录")
        // Episodes come only from the loaded detail, so the list stays empty until it arrives,
        // even when page.book is set.
        detail.value?.episodes.orEmpty().forEach { episode ->
            Text(
                episode.title,
                Modifier.fillMaxWidth().clickable { onListen(book, episode) }.padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
    }
}

// 阅读页：显示所选分集（默认第一集）的正文。
@Composable
fun ReaderScreen(page: ReaderPage, onBack: () -> Unit) {
    // Title and text reset when a different page value arrives, and the text shows the loading
    // note until the fetch ends.
    val title = remember(page) { mutableStateOf("") }
    val text = remember(page) { mutableStateOf("加载中…") }
    LaunchedEffect(page) {
        try {
            val detail = BookRepository().loadDetail(page.bookId)
            // Falls back to the first episode when no id matches. With no episodes, first() throws
            // and the page shows the failure text.
            val episode = detail.episodes.firstOrNull { it.id == page.episodeId } ?: detail.episodes.first()
            title.value = "${detail.book.title} · ${episode.title}"
            // The page fetch runs on Dispatchers.IO, and the state is then written back in the
            // effect's own context.
            text.value = withContext(Dispatchers.IO) { DirectoryFetcher().fetchChapterText(episode.sourcePageUrl.orEmpty()) }
        } catch (e: Exception) {
            ensureActive()
            text.value = "加载失败：${e.message}"
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = onBack) { Text("返回") }
        Text(title.value, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(text.value, fontSize = 17.sp, lineHeight = 28.sp)
    }
}

// 播放页：当前书与分集、进度、播放/暂停和倍速。
@Composable
fun PlayerScreen(playerHolder: PlayerHolder, book: BookSummary?, episode: Episode?, speed: MutableState<Float>, onBack: () -> Unit) {
    // Not keyed: these values are refreshed by the polling loop below, not reset.
    val positionMs = remember { mutableStateOf(0L) }
    val playing = remember { mutableStateOf(false) }
    // The player is read again every 500 ms while this page is shown.
    LaunchedEffect(playerHolder) {
        // The loop ends only when the effect is cancelled as the page leaves composition; delay is
        // where that cancellation lands.
        while (true) {
            positionMs.value = playerHolder.player?.currentPosition ?: 0L
            playing.value = playerHolder.player?.isPlaying == true
            delay(500)
        }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        TextButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) { Text("返回") }
        if (book != null) BookCover(book, Modifier.size(180.dp))
        Spacer(Modifier.height(16.dp))
        Text(book?.title ?: "暂无播放", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(episode?.title ?: "", color = Color(0xFF6F6F6F))
        // duration() is read on each recomposition, which the polled position triggers while
        // playing.
        Text("${formatTime(positionMs.value)} / ${formatTime(playerHolder.duration())}")
        IconButton(onClick = {
            playerHolder.player?.let { player ->
                if (player.isPlaying) player.pause() else player.play()
                // Read right after the toggle, so the icon can change without waiting for the next
                // poll.
                playing.value = player.isPlaying
            }
        }) {
            Icon(
                imageVector = if (playing.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (playing.value) "暂停" else "播放",
            )
        }
        Row {
            // The highlight compares speed.value to these same literals, so a button is colored
            // only when the speed is exactly one of them.
            listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f).forEach { value ->
                TextButton(onClick = {
                    speed.value = value
                    playerHolder.player?.setPlaybackSpeed(value)
                }) { Text("${value}x", color = if (speed.value == value) Color(0xFFFFB400) else Color(0xFF333333)) }
            }
        }
    }
}
