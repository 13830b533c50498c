/*
 * Serializable data for the server API and for local storage: book summaries with their episodes,
 * paged book lists, and the home, navigation and listen configs that the screens read.
 */
package com.priratra.chengziqipao

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * One record serves API lists, the shelf and the history. The last* fields hold listening
 * progress, and every optional field defaults to null, so a missing JSON key still decodes.
 */
@Serializable
data class BookSummary(
    val id: Int,
    val title: String,
    val author: String? = null,
    val description: String? = null,
    val coverUrl: String? = null,
    val sourceUrl: String? = null,
    val status: String? = null,
    val channel: String? = null,
    // "audio" or "reading"
    val type: String? = null,
    val sourceId: String? = null,
    // "banner" or "welfare"
    val source: String? = null,
    val lastEpisodeTitle: String? = null,
    val lastListenedAtMillis: Long? = null,
    val favoritedAtMillis: Long? = null,
    val lastEpisodeId: Int? = null,
    val lastEpisodeSourcePageUrl: String? = null,
    val lastPlaybackPositionMs: Long? = null,
    val lastPlaybackDurationMs: Long? = null,
)

@Serializable
data class Episode(val id: Int, val title: String, val sourcePageUrl: String? = null, val index: Int = 0)

@Serializable
data class BooksResponse(val items: List<BookSummary>, val hasMore: Boolean) {
    companion object {
        @JvmStatic
        fun childSerializer(): KSerializer<List<BookSummary>> = ListSerializer(BookSummary.serializer())
    }
}

@Serializable
data class HomeConfig(val tabs: List<HomeConfigTab>)

/**
 * Each home tab holds its banners and its sections, and each section holds titled tabs identified
 * by key.
 */
@Serializable
data class HomeConfigTab(val title: String, val banners: List<HomeConfigBanner>, val sections: List<HomeConfigSection>)

@Serializable
data class HomeConfigBanner(val title: String, val url: String)

@Serializable
data class HomeConfigSection(val title: String, val tabs: List<HomeConfigSectionTab>)

@Serializable
data class HomeConfigSectionTab(val title: String, val key: String)

@Serializable
data class HomeConfigNav(val items: List<HomeConfigNavItem>)

@Serializable
data class HomeConfigNavItem(val title: String, val url: String)

@Serializable
data class ListenConfig(val items: List<ListenConfigItem>)

/**
 * bookId is an Int to match BookSummary.id.
 */
@Serializable
data class ListenConfigItem(val title: String, val bookId: Int)
