// PLACEHOLDER (skeleton only)
package server

object StandInServer {
    // Starts the server on a free loopback port (once) and returns its base URL, e.g. http://127.0.0.1:41234
    fun start(): String = TODO()
}
