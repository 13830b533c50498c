/*
 * Builds the app's root screen for ContentActivity. AppContent remembers the startup config, the
 * stores, the shelf and history lists and one AppScaffoldContent, then draws that content inside a
 * Scaffold. The route state starts at Splash and is shared by the content, the bottom bar and a
 * reload effect, and each change of route rereads both lists from the stores. The bottom bar shows
 * only on Main and NowPlaying, and choosing a tab there always sets the route back to Main.
 */
package com.priratra.chengziqipao

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import player.ActivePlayer

// The second start: AppScaffoldContent's routes, from Splash.
class ContentActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The service is started before the UI is set, so PlaybackService can register itself with
        // PlaybackHub while the first screens load.
        startService(Intent(this, PlaybackService::class.java))
        setContent { AppContent() }
    }
}

@Composable
fun AppContent() {
    val config = remember { ApiConfig.welfareGateConfig() }
    // An index outside the tab list, such as 7 when there are fewer tabs, falls back to Home.
    val pageType = remember { MainTab.entries.getOrElse(config.mainTabIndex) { MainTab.Home } }
    val route = remember { mutableStateOf<ReadingState>(Splash) }
    val tab = remember { mutableStateOf(pageType) }
    val shelfStore = remember { BookshelfStore() }
    val prefsStore = remember { PrefsStore() }
    val shelfBooks = remember { mutableStateListOf<BookSummary>().apply { addAll(loadFavorites(shelfStore, prefsStore)) } }
    val recentBooks = remember { mutableStateListOf<BookSummary>().apply { addAll(loadHistory(shelfStore, prefsStore)) } }
    val content = remember {
        // The arguments are positional, so each initial value must stay in the slot of its
        // AppScaffoldContent parameter. remember keeps this one instance, and the one PlayerHolder
        // set as ActivePlayer.holder, for the life of this composition.
        AppScaffoldContent(
            route, emptyList(), config, ApiConfig, RewardedAdManager(), BookRepository(),
            PlayerHolder().also { ActivePlayer.holder = it }, DirectoryFetcher(), shelfStore, shelfBooks, recentBooks,
            prefsStore, pageType, tab, mutableStateOf(0), mutableStateOf(SplashState()), mutableStateOf(0L),
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(emptyList()), mutableStateOf(0L), mutableStateOf(false),
            mutableStateOf(0L), mutableStateOf(null), mutableStateOf(null), mutableStateOf(emptyList()), mutableStateOf(false),
            mutableStateOf(0), mutableStateOf(""), mutableStateOf(1.0f), mutableStateOf(0L), mutableStateOf(null),
            mutableStateOf(false), mutableStateOf(null), mutableStateOf(0), mutableStateOf(null), mutableStateOf(0),
            mutableStateOf(0L), mutableStateOf(false), mutableStateOf(false), mutableStateOf(0),
        )
    }
    // On each route the lists are read again, since a detail page saves its favourite straight to the store.
    LaunchedEffect(route.value) {
        // The effect also runs at first composition, so the lists are read there as well as in
        // remember. Clearing first keeps the store's order and leaves no stale rows.
        shelfBooks.clear()
        shelfBooks.addAll(loadFavorites(shelfStore, prefsStore))
        recentBooks.clear()
        recentBooks.addAll(loadHistory(shelfStore, prefsStore))
    }
    Scaffold(
        bottomBar = {
            // NowPlaying is the 在听 tab's page, so the bar stays under it too.
            if (route.value == Main || route.value == NowPlaying) {
                BottomNavigationBar(tab.value, MainTab.entries) {
                    tab.value = it
                    route.value = Main
                }
            }
        },
        containerColor = Color.White,
    ) { content(it) }
}
