package com.priratra.chengziqipao

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// PLACEHOLDER (skeleton only; replaced by the real screens)
@Composable fun ConsentScreen(onAccepted: () -> Unit): Unit = TODO()
@Composable fun MainTabScreen(tab: MainTab, config: WelfareGateConfig, contentStore: ContentStore, favorites: List<BookSummary>, history: List<BookSummary>, refreshKey: Int, onOpenBook: (BookSummary) -> Unit): Unit = TODO()
@Composable fun BookDetailScreen(page: DetailPage, onBack: () -> Unit, onListen: (BookSummary, Episode?) -> Unit): Unit = TODO()
@Composable fun ReaderScreen(page: ReaderPage, onBack: () -> Unit): Unit = TODO()
@Composable fun PlayerScreen(playerHolder: PlayerHolder, book: BookSummary?, episode: Episode?, speed: MutableState<Float>, onBack: () -> Unit): Unit = TODO()
class ContentStore
