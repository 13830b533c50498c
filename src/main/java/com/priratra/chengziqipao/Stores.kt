/*
 * Persists the bookshelf and app settings in the device's shared preferences, reached through the
 * context that App stores in onCreate. BookshelfStore keeps each list of BookSummary as one JSON
 * string per key, so every save replaces the whole list under that key. PrefsStore writes single
 * strings. A store used before App.onCreate has run throws, because the lateinit context is not
 * yet set.
 */
package com.priratra.chengziqipao

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json

// The application: keeps the context that the stores persist through.
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        lateinit var context: Context
    }
}

// Favourites ("library_favorites_v1") and history ("library_history_v1"), kept as JSON on the device.
class BookshelfStore {
    private val preferences get() = App.context.getSharedPreferences("bookshelf", Context.MODE_PRIVATE)

    /**
     * An absent key gives an empty list, while a stored string that is not a valid list makes the
     * decoder throw.
     */
    fun load(key: String): List<BookSummary> =
        preferences.getString(key, null)?.let { Json.decodeFromString<List<BookSummary>>(it) } ?: emptyList()

    fun saveFavorites(books: List<BookSummary>): Unit = save("library_favorites_v1", books)
    fun saveHistory(books: List<BookSummary>): Unit = save("library_history_v1", books)

    private fun save(key: String, books: List<BookSummary>) {
        preferences.edit().putString(key, Json.encodeToString<List<BookSummary>>(books)).apply()
    }
}

class PrefsStore {
    val preferences: SharedPreferences? get() = App.context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    fun putString(key: String, value: String) {
        preferences?.edit()?.putString(key, value)?.apply()
    }
}
