package com.priratra.chengziqipao

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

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
    fun load(key: String): List<BookSummary> = TODO()
    fun saveFavorites(books: List<BookSummary>): Unit = TODO()
    fun saveHistory(books: List<BookSummary>): Unit = TODO()
}

class PrefsStore {
    val preferences: SharedPreferences? get() = TODO()
    fun putString(key: String, value: String): Unit = TODO()
}
