/*
 * Keeps the consent answer as an int in shared preferences. Until accept stores 1, currentState
 * reports 3 and isGranted is false.
 */
package consent

import android.content.Context
import com.priratra.chengziqipao.App

// Status 3: consent must be asked; 1: granted. The answer is kept on the device.
data class ConsentState(val status: Int)

object ConsentManager {
    private val preferences get() = App.context.getSharedPreferences("consent", Context.MODE_PRIVATE)

    fun currentState(): ConsentState = ConsentState(preferences.getInt("status", 3))
    fun isGranted(): Boolean = currentState().status == 1
    fun accept() {
        preferences.edit().putInt("status", 1).apply()
    }
}
