// Stand-in for androidx.activity.compose.setContent: keeps the content for the Compose host.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

/**
 * androidx instead sets a ComposeView as the activity's view; this only stores the content.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    this.content = content
}
