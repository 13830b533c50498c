// Stand-in for androidx.media3.common.PlaybackException: the error a Player reports to its listeners.
package androidx.media3.common

/**
 * Unlike media3's, it takes and keeps no error code.
 */
class PlaybackException(message: String?, cause: Throwable? = null) : Exception(message, cause)
