/*
 * Compose screens for each route, all built from three shared pieces: ContentRow for list rows,
 * ContentHeader for title lines and ButtonRow for rows of buttons. Remote data is loaded inside
 * produceState or LaunchedEffect through ioOrNull. A null result is treated as nothing loaded yet,
 * so the page keeps its loading text. PagedBooks keeps per-query paging state and hands the state
 * holders themselves to BookPageLoader coroutines. The player pages poll the player once a second,
 * and listening work runs one task at a time on the Looper thread behind the listening dispatcher.
 */
package com.priratra.chengziqipao

import android.os.Handler
import android.os.HandlerThread
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URL
import java.util.concurrent.Executor
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import player.ActivePlayer

// The pages of AppScaffoldContent's routes.

// The one row of every list: an optional cover, a title, a grey line and an optional action button.
@Composable
private fun ContentRow(
    title: String, subtitle: String? = null, book: BookSummary? = null, action: String? = null, onAction: () -> Unit = {},
    onClick: () -> Unit,
) {
    // The whole row is the click target, and the action button gets its own separate click
    // handler.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (book != null) {
            BookCover(book, Modifier.size(48.dp))
            Spacer(Modifier.width(12.dp))
        }
        // The weight takes all the width left over, so the action button always sits at the right
        // edge and long titles are cut to one line.
        Column(Modifier.weight(1f)) {
            Text(title, maxLines = 1)
            // A subtitle that is null, empty or only spaces is left out, so the row shows only its
            // title.
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = Color.Gray, fontSize = 12.sp, maxLines = 1)
        }
        if (action != null) TextButton(onClick = onAction) { Text(action) }
    }
}

// A page's title line, with 返回 when the page has a back.
@Composable
private fun ContentHeader(title: String, onBack: (() -> Unit)? = null, actions: @Composable () -> Unit = {}) {
    // The title takes the remaining width, so any actions passed in are pushed to the right end.
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) TextButton(onClick = onBack) { Text("返回") }
        Text(title, Modifier.weight(1f).padding(8.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        actions()
    }
}

/**
 * Buttons appear in argument order, each a label paired with its click handler. The row scrolls
 * sideways, so long lists such as the channel list stay reachable on narrow screens.
 */
@Composable
private fun ButtonRow(vararg buttons: Pair<String, () -> Unit>) {
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
        buttons.forEach { (label, onClick) -> TextButton(onClick = onClick) { Text(label) } }
    }
}

// Listening shows Toasts, which need a thread with a Looper; it runs on a Looper thread of its own.
private val listening by lazy {
    // The thread must be started before its looper is taken for the Handler. It is created on
    // first use and never quit, so every later listening task shares it.
    val handler = HandlerThread("listening").run { start(); Handler(looper) }
    // Each coroutine step is posted to that one Handler, so listening tasks run one after another
    // in post order.
    Executor { handler.post(it) }.asCoroutineDispatcher()
}

/**
 * Shows the last episode's title when there is one, and falls back to the author otherwise.
 */
private fun rowSubtitle(book: BookSummary) = book.lastEpisodeTitle ?: book.author

// A list of books paged from the server by BookPageLoader (mode 0) for the query; tabKey names it in FeedQueryRegistry.
@Composable
private fun PagedBooks(
    repository: BookRepository, tabKey: String, query: String, onOpen: (BookSummary) -> Unit,
    onPlay: ((BookSummary) -> Unit)? = null,
) {
    // The tab is remembered once and not keyed, so it keeps the first tabKey. It is passed as a
    // state holder, not a plain value.
    val tab = remember { mutableStateOf(tabKey) }
    // These four holders are keyed by query, so a new query starts again with an empty list at
    // page 0, with more pages assumed and nothing loading.
    val items = remember(query) { mutableStateOf(emptyList<BookSummary>()) }
    val page = remember(query) { mutableStateOf(0) }
    val hasMore = remember(query) { mutableStateOf(true) }
    val loading = remember(query) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    fun loadNext() {
        // Loading is set before the launch so the footer shows 加载中... at once, and the 加载更多 button
        // disappears until loading clears.
        loading.value = true
        // The page asked for is one past the current one, so the first call asks for page 1. The
        // loader gets the holders rather than their values.
        scope.launch(block = BookPageLoader(query, repository, page.value + 1, tab, items, page, hasMore, loading))
    }
    LaunchedEffect(query) {
        // The query is recorded under tabKey before the first page is requested, and this step
        // runs again whenever the query changes.
        FeedQueryRegistry.activeQueries[tabKey] = query
        loadNext()
    }
    val books = items.value
    LazyColumn(Modifier.fillMaxSize()) {
        // 播放 is offered only when a play handler was given and the book's type is "audio".
        items(books) { book ->
            ContentRow(book.title, book.author, book, if (onPlay != null && book.type == "audio") "播放" else null, { onPlay?.invoke(book) }) { onOpen(book) }
        }
        item {
            // The order of cases matters: loading wins over everything; otherwise more pages give
            // a button; otherwise an empty list gives the not-found text; and a full list that has
            // ended shows nothing.
            when {
                loading.value -> Text("加载中...", Modifier.padding(16.dp))
                hasMore.value -> TextButton(onClick = ::loadNext) { Text("加载更多") }
                books.isEmpty() -> Text("没有找到相关书籍", Modifier.padding(16.dp))
            }
        }
    }
}

// The home snapshot's sections, loaded when the repository has none yet.
@Composable
private fun rememberSections(repository: BookRepository, refreshKey: Any?): MutableState<Map<String, List<BookSummary>>> {
    // The page starts from whatever home the repository already holds, so it can draw before any
    // load. neverEqualPolicy makes each assignment notify readers, even when the same map instance
    // is stored again.
    val sections = remember { mutableStateOf(repository.home?.sections.orEmpty(), neverEqualPolicy()) }
    LaunchedEffect(refreshKey) {
        // The server is asked only when no home has been loaded. Otherwise the effect just copies
        // the current sections, and an empty map is used if there are none.
        if (repository.home == null) repository.load()
        sections.value = repository.home?.sections.orEmpty()
    }
    return sections
}

@Composable
fun EmptyHint(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(text, color = Color.Gray) }
}

@Composable
fun SplashScreen(state: SplashState, adManager: AdManager, onSkip: () -> Unit) {
    Box(Modifier.fillMaxSize()) {
        EmptyHint(state.error ?: "正在加载...")
        TextButton(onClick = onSkip, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) { Text("跳过") }
    }
}

@Composable
fun AdGatePage(adManager: AdManager, onDone: () -> Unit) {
    LaunchedEffect(Unit) { adManager.showRewardedAd("REWARDED_SPLASH") { onDone() } }
    EmptyHint("广告加载中...")
}

@Composable
fun HomePage(
    repository: BookRepository, onOpen: (BookSummary) -> Unit, onCategory: (String) -> Unit,
    onLink: (String, String) -> Unit, onPlay: (BookSummary) -> Unit, config: ApiConfig, refreshKey: Long,
) {
    // Changing refreshKey reruns the section effect.
    val sections = rememberSections(repository, refreshKey)
    // The snapshot is the first page; 更多 grows it by the next.
    val nextPage = remember { mutableStateOf(2) }
    val scope = rememberCoroutineScope()
    val current = sections.value
    LazyColumn(Modifier.fillMaxSize()) {
        current.forEach { (name, books) ->
            // The section's name opens its whole list.
            item { ButtonRow(name to { onCategory(name) }) }
            items(books) { book ->
                ContentRow(book.title, book.author, book, if (book.type == "audio") "播放" else null, { onPlay(book) }) { onOpen(book) }
            }
        }
        item {
            TextButton(onClick = {
                scope.launch {
                    // On a null result the launch ends early and nextPage stays the same, so the
                    // next tap asks for the same page again.
                    ioOrNull { repository.loadMoreSections(nextPage.value) } ?: return@launch
                    nextPage.value += 1
                    // Only the null check uses the call's result; the new sections are read back
                    // from repository.home.
                    sections.value = repository.home?.sections.orEmpty()
                }
            }) { Text("更多") }
        }
    }
}

// The channels of the home books; the picked one lists its books from the server.
@Composable
fun CategoryPage(
    repository: BookRepository, onOpen: (BookSummary) -> Unit, onLink: (String, String) -> Unit,
    onPlay: (BookSummary) -> Unit, config: ApiConfig,
) {
    // Channels come from every book in every home section, in order of first appearance, with
    // missing channels dropped and repeats removed. Unit as the key loads sections at most once
    // while the page is shown.
    val channels = rememberSections(repository, Unit).value.values.flatten().mapNotNull { it.channel }.distinct()
    var picked by remember { mutableStateOf<String?>(null) }
    // Until a channel is tapped, the first one is shown. With no channels at all, nothing is
    // listed below the buttons.
    val channel = picked ?: channels.firstOrNull()
    Column {
        ContentHeader("分类")
        // The current channel is marked with brackets, for example [novel] beside other.
        ButtonRow(*channels.map { (if (it == channel) "[$it]" else it) to { picked = it } }.toTypedArray())
        // Each channel is passed as the query, so picking another one resets the paging state.
        if (channel != null) PagedBooks(repository, "category", channel, onOpen, onPlay)
    }
}

@Composable
fun ShelfPage(
    shelfBooks: SnapshotStateList<BookSummary>, recentBooks: SnapshotStateList<BookSummary>, onPlay: (BookSummary) -> Unit,
    onRemoveSaved: (BookSummary) -> Unit, onRemoveRecent: (BookSummary) -> Unit, onEditing: (Boolean) -> Unit,
    onSearch: () -> Unit, config: ApiConfig,
) {
    var editing by remember { mutableStateOf(false) }
    // Reading the lists here subscribes the page to them, so adding or removing books redraws it.
    // The copies keep the lazy lists steady during this pass.
    val saved = shelfBooks.toList()
    val recent = recentBooks.toList()
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            ContentHeader("书架") {
                // The new editing value is sent to the caller after the flip, so the caller sees
                // true when editing starts.
                ButtonRow("搜索" to onSearch, (if (editing) "完成" else "编辑") to { editing = !editing; onEditing(editing) })
            }
            Text("我的收藏", Modifier.padding(horizontal = 16.dp), fontWeight = FontWeight.Bold)
        }
        // While editing, each row offers 删除, which removes from its own list. A tap on the row
        // plays the book in either mode.
        items(saved) { book ->
            ContentRow(book.title, rowSubtitle(book), book, if (editing) "删除" else null, { onRemoveSaved(book) }) { onPlay(book) }
        }
        item { Text("最近播放", Modifier.padding(horizontal = 16.dp), fontWeight = FontWeight.Bold) }
        items(recent) { book ->
            ContentRow(book.title, rowSubtitle(book), book, if (editing) "删除" else null, { onRemoveRecent(book) }) { onPlay(book) }
        }
    }
}

// The welfare listings that preloadWelfarePages keeps; a book opens on its source page.
@Composable
fun DiscoverPage(repository: BookRepository, onOpen: (BookSummary) -> Unit, onSearch: () -> Unit) {
    // Shows the sections in the map's iteration order, flattened into one list.
    val books = welfareBooks.values.flatten()
    LazyColumn(Modifier.fillMaxSize()) {
        item { ContentHeader("发现") { ButtonRow("搜索" to onSearch) } }
        items(books) { item ->
            val book = item.toWelfareSummary()
            ContentRow(item.title, item.author, book) { onOpen(book) }
        }
    }
}

@Composable
fun ProfilePage(onLink: (String, String) -> Unit) {
    val base = ApiConfig.apiBaseUrl()
    Column {
        ContentHeader("我的")
        ContentRow("播放历史") { onLink(HISTORY_LINK, "播放历史") }
        // Each page's address is the API base followed by /pages/ and its name, for example
        // /pages/about.
        listOf("关于" to "about", "用户协议" to "agreement", "隐私政策" to "privacy").forEach { (title, name) ->
            ContentRow(title) { onLink("$base/pages/$name", title) }
        }
    }
}

@Composable
fun BookListPage(repository: BookRepository, key: String, title: String, onBack: () -> Unit, onOpen: (BookSummary) -> Unit) {
    Column {
        ContentHeader(title, onBack)
        // The key serves as both the tab key and the query.
        PagedBooks(repository, key, key, onOpen)
    }
}

@Composable
fun SearchPage(repository: BookRepository, onBack: () -> Unit, onOpen: (BookSummary) -> Unit) {
    var text by remember { mutableStateOf("") }
    // Null means no search yet, so nothing is shown under the field.
    var query by remember { mutableStateOf<String?>(null) }
    Column {
        ContentHeader("找书", onBack)
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), singleLine = true, placeholder = { Text("书名或作者") })
            // The text is trimmed, so input of only spaces becomes the empty query. Searching the
            // same text again leaves the state unchanged and does not reload.
            TextButton(onClick = { query = text.trim() }) { Text("搜索") }
        }
        // An empty query finds nothing, without asking the server.
        when {
            query == "" -> Text("没有找到相关书籍", Modifier.padding(16.dp))
            // PagedBooks is keyed on this query, so each new search starts from page 1.
            query != null -> PagedBooks(repository, "search", query!!, onOpen)
        }
    }
}

// The detail of a book, loaded from the server. Its actions hand on the detail's summary through SummaryCallbackInvoker:
// kind 0 reads, 1 listens to the text, 2 plays the audio. Given onAudioEvent, it is an audio book's detail that only plays.
@Composable
fun BookDetailPage(
    book: BookSummary,
    onBack: () -> Unit,
    onAction: ((BookSummary, Episode?, Int, List<Episode>) -> Unit)? = null,
    onFavorite: () -> Unit = {},
    onAudioEvent: ((BookSummary, Episode?, List<Episode>) -> Unit)? = null,
) {
    // A fresh BookRepository loads the detail, keyed by book id. The value stays null until a
    // result arrives.
    val detail = produceState<BookDetail?>(null, book.id) { value = ioOrNull { BookRepository().loadDetail(book.id) } }.value
    // Whether the book is saved is read once per book id from the favorites store. After that it
    // flips locally on each tap, alongside onFavorite.
    var saved by remember(book.id) { mutableStateOf(BookshelfStore().load(FAVORITES_KEY).any { it.id == book.id }) }
    val audio = onAudioEvent != null || book.type == "audio"
    fun act(episode: Episode?, kind: Int) {
        // Buttons do nothing until the detail has loaded.
        val loaded = detail ?: return
        SummaryCallbackInvoker({ summary, picked ->
            if (onAudioEvent != null) onAudioEvent(summary, picked, loaded.episodes) else onAction?.invoke(summary, picked, kind, loaded.episodes)
        }, loaded, episode, kind)()
    }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            ContentHeader(book.title, onBack)
            Row(Modifier.padding(16.dp)) {
                BookCover(book, Modifier.size(96.dp))
                Column(Modifier.padding(start = 12.dp)) {
                    Text(book.author.orEmpty(), color = Color.Gray)
                    // The loaded description is preferred over the one in the summary, which shows
                    // while loading.
                    Text(detail?.book?.description ?: book.description.orEmpty(), fontSize = 13.sp)
                }
            }
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val first = detail?.episodes?.firstOrNull()
                if (audio) {
                    // Audio playback is started with no episode chosen. Reading and listening
                    // start from the first episode, or from none if the detail has not loaded.
                    PrimaryAction("播放", { act(null, 2) }, Modifier)
                } else {
                    PrimaryAction("阅读", { act(first, 0) }, Modifier)
                    PrimaryAction("听书", { act(first, 1) }, Modifier)
                }
                if (onAudioEvent == null) PrimaryAction(if (saved) "已收藏" else "收藏", { saved = !saved; onFavorite() }, Modifier)
            }
            if (detail == null) Text("加载中...", Modifier.padding(16.dp))
        }
        // Tapping an episode plays it on an audio page and opens it for reading otherwise.
        items(detail?.episodes.orEmpty()) { episode -> ContentRow(episode.title) { act(episode, if (audio) 2 else 0) } }
    }
}

// What the audio and media pages share: the book's detail, the player's position each second (reported to onTick
// every 3 s while it plays), ±15 s seeks and the episodes to play.
@Composable
private fun PlayerPageBody(
    repository: BookRepository, bookId: Int, isSaved: Boolean, onBack: () -> Unit, onToggleSaved: (BookSummary) -> Unit,
    onEpisode: (BookSummary, Episode) -> Unit, onSeek: (Long, Long) -> Unit, onTick: ((Long, Long) -> Unit)?,
) {
    val detail = produceState<BookDetail?>(null, bookId) { value = ioOrNull { repository.loadDetail(bookId) } }.value
    var position by remember { mutableStateOf(0L to 0L) }
    // Keyed by bookId, so switching books restarts the loop and the tick count. The loop ends only
    // when the page leaves the composition.
    LaunchedEffect(bookId) {
        var tick = 0
        while (true) {
            val holder = ActivePlayer.holder
            // With no active holder, both the position and the duration read as 0.
            position = (holder?.player?.currentPosition ?: 0L) to (holder?.duration() ?: 0L)
            // The && means tick only advances while playing, so a report is sent on playing
            // seconds 1, 4, 7 and so on, however long the pauses in between.
            if (holder?.player?.isPlaying == true && tick++ % 3 == 0) onTick?.invoke(position.first, position.second)
            delay(1_000)
        }
    }
    val (positionMs, durationMs) = position
    val book = detail?.book
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            ContentHeader(book?.title ?: "加载中...", onBack)
            if (book != null) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    BookCover(book, Modifier.size(96.dp))
                    Text("${formatTime(positionMs)} / ${formatTime(durationMs)}", Modifier.padding(16.dp))
                }
                ButtonRow(
                    "后退15秒" to { onSeek((positionMs - 15_000).coerceAtLeast(0), durationMs) },
                    "前进15秒" to { onSeek((positionMs + 15_000).coerceAtMost(durationMs), durationMs) },
                    (if (isSaved) "已收藏" else "收藏") to { onToggleSaved(book) },
                )
            }
        }
        // Episode taps are ignored until the book has loaded.
        items(detail?.episodes.orEmpty()) { episode -> ContentRow(episode.title) { book?.let { onEpisode(it, episode) } } }
    }
}

@Composable
fun AudioPlayerPage(
    repository: BookRepository, bookId: Int, isSaved: Boolean, onBack: () -> Unit, onToggleSaved: (BookSummary) -> Unit,
    onSeek: (Long, Long) -> Unit, onEpisode: (BookSummary, Episode) -> Unit,
) = PlayerPageBody(repository, bookId, isSaved, onBack, onToggleSaved, onEpisode, onSeek, null)

@Composable
fun MediaPlayerPage(
    repository: BookRepository, bookId: Int, isSaved: Boolean, onBack: () -> Unit, onToggleSaved: (BookSummary) -> Unit,
    onProgress: (Long, Long) -> Unit, onEpisode: (BookSummary, Episode) -> Unit, onSeek: (Long, Long) -> Unit,
) = PlayerPageBody(repository, bookId, isSaved, onBack, onToggleSaved, onEpisode, onSeek, onProgress)

// The playing book; its queue is the list of recently played books as saved.
@Composable
fun NowPlayingPage(
    book: BookSummary, episode: Episode?, episodes: List<Episode>, playing: Boolean, message: String, isSaved: Boolean,
    speed: Float, player: PlayerHolder, onQueue: () -> Unit, onDetail: () -> Unit, onNext: () -> Unit,
    onSpeed: (Float) -> Unit, onEpisode: (Episode) -> Unit, onSave: () -> Unit, onReorder: (BookSummary, Int) -> Unit,
) {
    // Null means the queue is hidden, and an empty queue also lists nothing.
    var queue by remember { mutableStateOf<List<BookSummary>?>(null) }
    val queued = queue.orEmpty()
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            ContentHeader("正在播放")
            ContentRow(book.title, listOfNotNull(episode?.title, if (playing) "播放中" else "已暂停").joinToString(" · "), book, onClick = onDetail)
            if (message.isNotBlank()) Text(message, Modifier.padding(horizontal = 16.dp), color = Color.Gray)
            ButtonRow(
                "下一集" to onNext,
                (if (isSaved) "已收藏" else "收藏") to onSave,
                "播放队列" to { queue = if (queue == null) BookshelfStore().load(HISTORY_KEY) else null; onQueue() },
            )
            // The current speed is marked by exact float equality, so only one of these five
            // values is ever bracketed.
            ButtonRow(*listOf(0.75f, 1f, 1.25f, 1.5f, 2f).map { (if (it == speed) "[${it}x]" else "${it}x") to { onSpeed(it) } }.toTypedArray())
        }
        itemsIndexed(queued) { index, entry ->
            ContentRow(entry.title, rowSubtitle(entry), null, if (index > 0) "上移" else null, {
                // Moves the entry up one place, then reloads the history so the list shows the
                // saved order. The first row has no 上移 button, so index - 1 is never below 0.
                onReorder(entry, index - 1)
                queue = BookshelfStore().load(HISTORY_KEY)
            }) {}
        }
        // Every episode is listed; the one matching the playing episode gets the 正在播放 subtitle.
        items(episodes) { item -> ContentRow(item.title, if (isSameEpisode(item, episode)) "正在播放" else null) { onEpisode(item) } }
    }
}

// A source-page book: its chapter list, listening from the saved chapter (BookReadingStarter) or from a picked one
// (BookPageLoader mode 1, at the saved page).
@Composable
fun SourcePlayPage(sourceUrl: String, title: String, coverUrl: String, onBack: () -> Unit) {
    val item = remember(sourceUrl) { BookItem(sourceUrl, title, "", "", coverUrl) }
    val summary = remember(item) { item.toWelfareSummary() }
    val viewHolder = remember { ViewHolder(View(App.context)) }
    // String.hashCode depends only on the characters, so the same address always gives the same id
    // and the same prefs key.
    val bookId = sourceUrl.hashCode().toString()
    val savedPage = remember(sourceUrl) {
        val prefs = PrefsStore().preferences
        // A missing, non-numeric or unreadable saved page gives 0. The value is kept in a state
        // holder so BookPageLoader can update it.
        mutableStateOf(prefs?.getString("welfare_page_" + sourceUrl.hashCode(), null)?.toIntOrNull() ?: 0)
    }
    @Suppress("UNCHECKED_CAST")
    val chapters = produceState<List<ChapterItem>?>(null, sourceUrl) {
        // The task runs on the IO dispatcher and its result is cast to a chapter list. The value
        // stays null until it returns.
        value = withContext(Dispatchers.IO, BookContentTask(viewHolder, bookId, item, 4)) as List<ChapterItem>
    }.value
    val scope = rememberCoroutineScope()
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            ContentHeader(title, onBack)
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                BookCover(summary, Modifier.size(96.dp))
                // Runs on the listening thread so the task can show Toasts.
                PrimaryAction("听书", { scope.launch(listening, block = BookReadingStarter(viewHolder, item, 0, bookId)) }, Modifier.padding(16.dp))
            }
            Text(if (chapters == null) "正在获取目录..." else "目录（${chapters.size}）", Modifier.padding(16.dp))
        }
        val list = chapters.orEmpty()
        itemsIndexed(list) { index, chapter ->
            ContentRow(chapter.title) {
                // Episode ids are chapter URL hashes, and each episode's index is its position in
                // the list.
                val episodes = list.mapIndexed { i, c -> Episode(c.url.hashCode(), c.title, c.url, i) }
                // Maps each chapter URL to its position; if a URL repeats, the later position
                // wins.
                val chapterIndex = list.withIndex().associate { it.value.url to it.index }
                scope.launch(listening, block = BookPageLoader(App.context, summary, ArrayList(episodes), index, chapterIndex, chapter, sourceUrl, title, savedPage))
            }
        }
    }
}

@Composable
fun HistoryPage(onBack: () -> Unit, onOpen: (BookSummary, String, Boolean) -> Unit) {
    // Loaded once when the page appears, so history saved while it is open shows only after it is
    // opened again.
    val books = remember { BookshelfStore().load(HISTORY_KEY) }
    LazyColumn(Modifier.fillMaxSize()) {
        item { ContentHeader("播放历史", onBack) }
        // A book with no type is opened as "reading".
        items(books) { book -> ContentRow(book.title, rowSubtitle(book), book) { onOpen(book, book.type ?: "reading", isWelfareBook(book)) } }
    }
}

// An episode's text from its source page, with the episodes before and after it.
@Composable
fun ReaderPage(
    repository: BookRepository, bookId: Int, episodeIndex: Int, onBack: () -> Unit, onEpisode: (Int, Int) -> Unit,
    isSaved: Boolean, onToggleSaved: (BookSummary) -> Unit,
) {
    val detail = produceState<BookDetail?>(null, bookId) { value = ioOrNull { repository.loadDetail(bookId) } }.value
    // An index outside the list gives no episode, so the title is empty.
    val episode = detail?.episodes?.getOrNull(episodeIndex)
    // Keyed by the episode, so moving to another chapter fetches its text again. An episode
    // without a source URL fetches nothing.
    val text = produceState<String?>(null, episode) {
        value = episode?.sourcePageUrl?.let { url -> ioOrNull { DirectoryFetcher().fetchChapterText(url) } }
    }.value
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            ContentHeader(detail?.book?.title ?: "", onBack)
            ButtonRow(
                "上一章" to { if (episodeIndex > 0) onEpisode(bookId, episodeIndex - 1) },
                "下一章" to { if (episodeIndex + 1 < (detail?.episodes?.size ?: 0)) onEpisode(bookId, episodeIndex + 1) },
                (if (isSaved) "已收藏" else "收藏") to { detail?.let { onToggleSaved(it.book) } },
            )
            Text(episode?.title ?: "", Modifier.padding(16.dp), fontWeight = FontWeight.Bold)
            Text(text ?: "加载中...", Modifier.padding(horizontal = 16.dp))
        }
    }
}

// The page's text: its tags stripped.
@Composable
fun WebLinkPage(url: String, title: String, onBack: () -> Unit) {
    val text = produceState("加载中...", url) {
        // Each tag becomes a newline, then any run of whitespace containing a newline becomes a
        // single newline, then the ends are trimmed. For example, <p>a</p> <p>b</p> becomes a, a
        // newline, and b. Any failure shows 加载失败.
        value = ioOrNull { URL(url).readText().replace(Regex("<[^>]*>"), "\n").replace(Regex("\\s*\n\\s*"), "\n").trim() } ?: "加载失败"
    }.value
    Column {
        ContentHeader(title, onBack)
        Text(text, Modifier.verticalScroll(rememberScrollState()).padding(16.dp))
    }
}

// Drawn over any route while something plays: the position (saved at most every 3 s while playing), play/pause,
// the episode list, 关闭 (pauses and closes) and 停止 (stops and clears the playing book).
@Suppress("UNCHECKED_CAST")
@Composable
fun PlayerDialogContent(
    dialogExpanded: MutableState<Boolean>, watchProgress: MutableState<Long>, playlistSize: MutableState<Int>,
    showPlayerDialog: MutableState<Boolean>, dialogTab: MutableState<Int>, currentBook: MutableState<BookSummary?>,
    currentEpisode: MutableState<Episode?>, playbackProgress: MutableState<Long>, returnRoute: MutableState<ReadingState?>,
    route: MutableState<ReadingState>, lastPlayedAt: MutableState<Long>, playingBook: MutableState<BookSummary?>,
    isPlaying: MutableState<Boolean>, playbackMode: MutableState<Int>, backStackRoute: MutableState<ReadingState?>,
    playlistIndex: MutableState<Int>, playlistTitle: MutableState<String?>, chapterList: MutableState<List<Episode>>,
    playbackDuration: MutableState<Long>, playingEpisode: MutableState<Episode?>, playingEpisodes: MutableState<List<Episode>>,
    playbackMessage: MutableState<String>, playbackSpeed: MutableState<Float>, recentBooks: SnapshotStateList<BookSummary>,
    shelfBooks: SnapshotStateList<BookSummary>, adManager: AdManager, repository: BookRepository, store: BookshelfStore,
    player: PlayerHolder, fetcher: DirectoryFetcher,
) {
    // Refreshes position, duration and playing state from the holder. Progress is saved only when
    // forced or while playing, and otherwise only as often as updateProgressIfDue allows.
    fun poll(force: Boolean) {
        val device = player.player
        playbackProgress.value = device?.currentPosition ?: 0L
        playbackDuration.value = player.duration()
        isPlaying.value = device?.isPlaying == true
        if (force || isPlaying.value) {
            updateProgressIfDue(recentBooks, store, shelfBooks, playingBook, playingEpisode, lastPlayedAt, playbackProgress.value, playbackDuration.value, force)
        }
    }
    // Polls once a second, without forcing a save, for as long as the dialog stays in the
    // composition.
    LaunchedEffect(Unit) {
        while (true) {
            poll(false)
            delay(1_000)
        }
    }
    Column(Modifier.background(Color.White, RoundedCornerShape(12.dp)).padding(16.dp)) {
        Text(playingBook.value?.title ?: "", fontWeight = FontWeight.Bold)
        Text(playingEpisode.value?.title ?: "")
        Text("${formatTime(playbackProgress.value)} / ${formatTime(playbackDuration.value)}", color = Color.Gray)
        if (playbackMessage.value.isNotBlank()) Text(playbackMessage.value, color = Color.Gray)
        ButtonRow(
            (if (isPlaying.value) "暂停" else "播放") to {
                player.player?.let { if (it.isPlaying) it.pause() else it.play() }
                // A forced poll right after the toggle shows the new state and saves the position
                // at once.
                poll(true)
            },
            (if (dialogExpanded.value) "收起" else "列表") to { dialogExpanded.value = !dialogExpanded.value },
            "关闭" to {
                player.player?.pause()
                poll(true)
                // The states are cast to MutableState<Any?> so a single action type can set them;
                // the cast is why the function suppresses unchecked warnings.
                ToggleStateAction(showPlayerDialog as MutableState<Any?>, dialogExpanded as MutableState<Any?>, isPlaying as MutableState<Any?>, 1)()
            },
            "停止" to {
                // The poll comes before stop, so the last position is saved while the player still
                // has it. isPlaying is then cleared by hand because that poll ran before the stop.
                poll(true)
                player.stop()
                isPlaying.value = false
                ToggleStateAction(playingBook as MutableState<Any?>, playingEpisode as MutableState<Any?>, currentEpisode as MutableState<Any?>, 2)()
            },
        )
        val episodes = chapterList.value
        if (dialogExpanded.value) {
            // The maximum height gives the nested list a bounded size inside the dialog's Column.
            LazyColumn(Modifier.heightIn(max = 240.dp)) {
                items(episodes) { episode ->
                    ContentRow(episode.title, if (isSameEpisode(episode, playingEpisode.value)) "正在播放" else null) {
                        // Does nothing when no book is playing. Otherwise the tapped episode plays
                        // within the same book, list and playback mode.
                        startPlayback(
                            player, repository, playingBook.value ?: return@ContentRow, episode, episodes,
                            playbackMode.value, playingBook, isPlaying, playbackMode, playingEpisode, playingEpisodes,
                            currentBook, currentEpisode, chapterList, playlistIndex, playlistTitle, playlistSize,
                            playbackProgress, playbackDuration, playbackMessage, playbackSpeed, recentBooks, shelfBooks,
                            store, showPlayerDialog,
                        )
                    }
                }
            }
        }
    }
}
