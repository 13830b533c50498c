// Stand-in for the app's API server and the books' source pages (neither can be had here): a JDK HttpServer on a
// free loopback port serving, from /server/books.json, what BookRepository and DirectoryFetcher ask for: /api/home,
// /api/books (paged, by channel or query), /api/books/{id} and its cover (/server/cover.png), the audio episodes as
// silent WAVs, the source pages with their chapters, the welfare listing and /pages/{name}.
package server

import com.priratra.chengziqipao.HomeSnapshot
import com.priratra.chengziqipao.BookDetail
import com.priratra.chengziqipao.BookSummary
import com.priratra.chengziqipao.BooksResponse
import com.priratra.chengziqipao.Episode
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

// An audio book's chapter has seconds (its episode's length); a text book's chapter has paragraphs.
@Serializable
private class Chapter(val title: String, val seconds: Int = 0, val paragraphs: List<String> = emptyList())

// slug: text books only, their source page is /source/{slug}; welfare: also listed on /welfare; type: a media type
// other than audio for a book without slug (its episodes are served like audio).
@Serializable
private class Book(
    val id: Int, val title: String, val author: String, val description: String, val channel: String, val status: String,
    val slug: String? = null, val welfare: Boolean = false, val type: String? = null, val chapters: List<Chapter>,
)

@Serializable
private class Page(val title: String, val text: String)

@Serializable
private class Data(val books: List<Book>, val pages: Map<String, Page>)

private class Reply(val status: Int, val type: String, val body: ByteArray)

object StandInServer {
    private var baseUrl: String? = null
    private val data by lazy { Json.decodeFromString<Data>(javaClass.getResource("/server/books.json")!!.readText()) }
    private val cover by lazy { javaClass.getResource("/server/cover.png")!!.readBytes() }

    // Starts the server on a free loopback port (once) and returns its base URL, e.g. http://127.0.0.1:41234
    @Synchronized
    fun start(): String = baseUrl ?: run {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        server.createContext("/") { exchange ->
            val reply = reply(exchange.requestURI, base) ?: Reply(404, "text/plain", "not found".toByteArray())
            exchange.responseHeaders.add("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
            // Closing the body ends the exchange.
            exchange.responseBody.use { it.write(reply.body) }
        }
        // Started from a daemon thread, so the server's own thread is a daemon and doesn't keep the JVM alive.
        thread(isDaemon = true) { server.start() }.join()
        base.also { baseUrl = it }
    }

    private fun reply(uri: URI, base: String): Reply? {
        val path = uri.path.trim('/').split('/')
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val (first, second) = path + ""
        val apiBook = data.books.find { first == "api" && second == "books" && it.id.toString() == path.getOrNull(2) }
        val audioBook = data.books.find { first == "audio" && it.slug == null && it.id.toString() == second }
        val sourceBook = data.books.find { first == "source" && it.slug == second }
        val number = path.getOrNull(2)?.removeSuffix(".wav")?.toIntOrNull() ?: 0
        return when {
            // One section a channel, each holding the channel's first page.
            path == listOf("api", "home") ->
                json(HomeSnapshot(data.books.groupBy { it.channel }.mapValues { (_, books) -> books.map { summary(it, base) } }))
            path == listOf("api", "books") -> {
                val page = query["page"]?.toIntOrNull() ?: 1
                val size = query["pageSize"]?.toIntOrNull() ?: 20
                val q = query["q"].orEmpty()
                val found = data.books.filter {
                    (query["channel"].isNullOrEmpty() || it.channel == query["channel"]) && listOf(it.title, it.author, it.channel).any { q in it }
                }
                if (page < 1) Reply(400, "text/plain", "page starts at 1".toByteArray())
                else json(BooksResponse(found.drop((page - 1) * size).take(size).map { summary(it, base) }, found.size > page * size))
            }
            apiBook != null && path.size == 3 -> json(BookDetail(summary(apiBook, base), episodes(apiBook, base)))
            apiBook != null && path.size == 4 && path[3] == "cover" -> Reply(200, "image/png", cover)
            audioBook != null && path.size == 3 && path[2].endsWith(".wav") ->
                audioBook.chapters.getOrNull(number - 1)?.let { Reply(200, "audio/wav", silentWav(it.seconds)) }
            sourceBook != null && path.size == 2 -> html("<h1>${escape(sourceBook.title)}</h1>\n" +
                episodes(sourceBook, base).joinToString("\n") { "<a class=\"chapter\" href=\"${it.sourcePageUrl}\">${escape(it.title)}</a>" })
            sourceBook != null && path.size == 3 -> sourceBook.chapters.getOrNull(number - 1)?.let { chapter ->
                html("<h1>${escape(chapter.title)}</h1><div id=\"content\">${chapter.paragraphs.joinToString("") { "<p>${escape(it)}</p>" }}</div>")
            }
            path == listOf("welfare") -> html(data.books.filter { it.welfare }.joinToString("\n") {
                "<a class=\"book\" href=\"$base/source/${it.slug}\" data-author=\"${escape(it.author)}\" " +
                    "data-intro=\"${escape(it.description)}\" data-cover=\"$base/api/books/${it.id}/cover\">${escape(it.title)}</a>"
            })
            first == "pages" && path.size == 2 -> data.pages[second]?.let { html("<h1>${escape(it.title)}</h1><p>${escape(it.text)}</p>") }
            else -> null
        }
    }

    private fun summary(book: Book, base: String) = BookSummary(
        book.id, book.title, book.author, book.description, "$base/api/books/${book.id}/cover",
        if (book.slug == null) "$base/audio/${book.id}" else "$base/source/${book.slug}",
        book.status, book.channel, book.type ?: if (book.slug == null) "audio" else "reading",
    )

    private fun episodes(book: Book, base: String) = book.chapters.mapIndexed { index, chapter ->
        val url = if (book.slug == null) "$base/audio/${book.id}/${index + 1}.wav" else "$base/source/${book.slug}/${index + 1}"
        Episode(book.id * 1000 + index + 1, chapter.title, url, index)
    }

    private inline fun <reified T> json(value: T) = Reply(200, "application/json; charset=utf-8", Json.encodeToString(value).toByteArray())

    private fun html(body: String) = Reply(200, "text/html; charset=utf-8", "<!DOCTYPE html><meta charset=\"utf-8\">$body".toByteArray())

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    // PCM, 8000 Hz, mono, 8 bit (silence is 128) after the standard 44-byte header.
    private fun silentWav(seconds: Int): ByteArray {
        val wav = ByteArray(44 + seconds * 8000) { 128.toByte() }
        ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(wav.size - 8).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
            .put("data".toByteArray()).putInt(wav.size - 44)
        return wav
    }
}
