// Stand-in player (media3 is not served) for a device with no sound: it keeps the item, position, speed and playing
// state and tells its listeners, also from its loading thread and its end-of-item timer. As with media3, a change of the
// playing state reaches the screens through onIsPlayingChanged; a clock ticking while it plays is Compose state, so a
// screen that shows the position redraws as it moves.
package androidx.media3.common

import androidx.compose.runtime.mutableLongStateOf
import java.io.DataInputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.concurrent.timer

class DevicePlayer : Player {
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private var uri: String? = null
    private var speed = 1f
    private var playing = false
    private val clock = mutableLongStateOf(0L)
    private var durationMs = 0L
    // The position at markedAt (wall clock); while playing it advances with the time since, times speed.
    private var markedPosition = 0L
    private var markedAt = 0L
    private var endTimer: Timer? = null

    @get:Synchronized
    override val isPlaying: Boolean get() = playing

    // 0 until prepare() has read the item's header.
    @get:Synchronized
    override val duration: Long get() = durationMs

    @get:Synchronized
    override val currentPosition: Long
        get() {
            val elapsed = if (playing) ((maxOf(clock.longValue, System.currentTimeMillis()) - markedAt) * speed).toLong() else 0L
            return if (durationMs > 0) minOf(markedPosition + elapsed, durationMs) else markedPosition + elapsed
        }

    private fun mark(position: Long) {
        markedPosition = position
        markedAt = System.currentTimeMillis()
    }

    @Synchronized
    override fun setMediaItem(uri: String) {
        this.uri = uri
        // An unknown duration is 0 here, where media3 reports C.TIME_UNSET.
        durationMs = 0
        mark(0)
    }

    override fun prepare() {
        val item = synchronized(this) { uri }
        listeners.forEach { it.onIsLoadingChanged(true) }
        // Listeners hear from this thread, not from media3's application thread.
        thread(isDaemon = true) {
            try {
                val header = ByteArray(44)
                URI(item).toURL().openStream().use { DataInputStream(it).readFully(header) }
                // Only WAV headers are read; media3's ExoPlayer decodes many formats.
                check(String(header, 0, 4) == "RIFF" && String(header, 8, 4) == "WAVE") { "not a WAV: $item" }
                val wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                // Bytes 28..31 hold the byte rate, 40..43 the data size.
                val itemDuration = wav.getInt(40) * 1000L / wav.getInt(28)
                synchronized(this) { if (uri == item) durationMs = itemDuration }
            } catch (e: Exception) {
                pause()
                listeners.forEach { it.onPlayerError(PlaybackException(e.toString(), e)) }
            }
            listeners.forEach { it.onIsLoadingChanged(false) }
        }
    }

    @Synchronized
    override fun play() {
        if (playing) return
        mark(markedPosition)
        playing = true
        endTimer = timer(daemon = true, period = 100) { checkEnded() }
        listeners.forEach { it.onIsPlayingChanged(true) }
    }

    @Synchronized
    override fun pause() {
        if (!playing) return
        mark(currentPosition)
        playing = false
        endTimer?.cancel()
        listeners.forEach { it.onIsPlayingChanged(false) }
    }

    private fun checkEnded() {
        synchronized(this) {
            clock.longValue = System.currentTimeMillis()
            if (!playing || durationMs <= 0 || currentPosition < durationMs) return
            pause()
        }
        // Only STATE_ENDED is ever reported; media3 reports the other states too.
        listeners.forEach { it.onPlaybackStateChanged(Player.STATE_ENDED) }
    }

    @Synchronized
    override fun stop() {
        pause()
        uri = null
        durationMs = 0
        mark(0)
    }

    // Before the duration is known, the position is kept as asked (the item may be resumed mid-way).
    @Synchronized
    override fun seekTo(positionMs: Long) = mark(positionMs.coerceIn(0, if (durationMs > 0) durationMs else Long.MAX_VALUE))

    @Synchronized
    override fun setPlaybackSpeed(speed: Float) {
        mark(currentPosition)
        this.speed = speed
    }

    override fun addListener(listener: Player.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }
}
