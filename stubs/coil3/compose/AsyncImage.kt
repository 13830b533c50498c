// Stand-in for coil3's AsyncImage (the served coil3 lacks members the app calls): loads the URL's bytes
// on Dispatchers.IO, decodes them with Skia and draws them; nothing is drawn while loading or on failure.
package coil3.compose

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

@Composable
fun AsyncImage(model: Any?, contentDescription: String?, modifier: Modifier, contentScale: ContentScale) {
    val bitmap by produceState<ImageBitmap?>(null, model) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                SkiaImage.makeFromEncoded(URI(model.toString()).toURL().readBytes()).toComposeImageBitmap()
            }.getOrNull()
        }
    }
    // Until loaded, nothing is laid out, modifier included, unlike coil, which always lays it out.
    bitmap?.let { Image(it, contentDescription, modifier, contentScale = contentScale) }
}
