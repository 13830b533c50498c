package consent

// Status 3: consent must be asked; 1: granted. The answer is kept on the device.
data class ConsentState(val status: Int)

object ConsentManager {
    fun currentState(): ConsentState = TODO()
    fun isGranted(): Boolean = TODO()
    fun accept(): Unit = TODO()
}
