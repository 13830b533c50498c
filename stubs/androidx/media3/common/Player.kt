// Stand-in for androidx.media3 (not served here): the members of Player that the app calls.
package androidx.media3.common

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onIsLoadingChanged(isLoading: Boolean) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }

    val isPlaying: Boolean
    val currentPosition: Long
    val duration: Long
    /**
     * This takes a URI string; media3's setMediaItem takes a MediaItem.
     */
    fun setMediaItem(uri: String)
    fun prepare()
    fun play()
    fun pause()
    fun stop()
    fun seekTo(positionMs: Long)
    fun setPlaybackSpeed(speed: Float)
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
}
