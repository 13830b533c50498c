// Stand-in for androidx.activity (not served here): an android.app.Activity that keeps the
// content handed to setContent, so the Compose host (the launcher, or a test) can show it.
package androidx.activity

import androidx.compose.runtime.Composable

open class ComponentActivity : android.app.Activity() {
    /**
     * androidx's ComponentActivity has no such property.
     */
    var content: (@Composable () -> Unit)? = null
}
