// PLACEHOLDER (skeleton only)
package androidx.media3.common

class DevicePlayer : Player {
    override val isPlaying: Boolean get() = TODO()
    override val currentPosition: Long get() = TODO()
    override val duration: Long get() = TODO()
    override fun setMediaItem(uri: String): Unit = TODO()
    override fun prepare(): Unit = TODO()
    override fun play(): Unit = TODO()
    override fun pause(): Unit = TODO()
    override fun stop(): Unit = TODO()
    override fun seekTo(positionMs: Long): Unit = TODO()
    override fun setPlaybackSpeed(speed: Float): Unit = TODO()
    override fun addListener(listener: Player.Listener): Unit = TODO()
    override fun removeListener(listener: Player.Listener): Unit = TODO()
}
