/*
 * Robolectric tests for support classes: a compact set, stream helpers, a flow sharing strategy,
 * the paints and serializer that LazyFactory yields, and a loading dialog. Each test drives one
 * class through ordinary use and its edge cases and asserts exact results. Robolectric supplies
 * real Android paints, views and activity lifecycles on the JVM, which the paint and dialog tests
 * rely on.
 */
package app

import android.app.Activity
import android.graphics.Color
import android.graphics.Paint
import android.widget.TextView
import androidx.window.embedding.LazyFactory
import app.collections.CompactSet
import app.flow.WhileSubscribed
import app.streams.ByteStreams
import app.streams.NullOutputStream
import com.bytedance.android.openliveplugin.LiveLoadingDialog
import com.priratra.chengziqipao.Episode
import com.ylm.jimusenlin.g458461d0058c4482aaf7571f7f883676.R
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    @Test
    fun compactSetKeepsOneOfEachAndGuardsItsIterators() {
        val set = CompactSet(0)
        assertTrue(set.add("a") && set.add("b") && set.add("c"))
        assertFalse(set.add("a"))
        assertTrue(set.remove("b") && "b" !in set && !set.remove("b"))
        val iterator = set.iterator()
        assertEquals("a", iterator.next())
        iterator.remove()
        // A second remove with no next in between is refused, as with java.util iterators.
        assertThrows(IllegalStateException::class.java) { iterator.remove() }
        assertEquals("c", iterator.next())
        assertFalse(iterator.hasNext())
        (1..20).forEach { set.add(it) }
        // Only "c" survived the removals, so this list shows that insertion order holds while the
        // set grows to 21 elements.
        assertEquals(listOf("c") + (1..20), set.toList())
        assertEquals(21, set.size)
        val stale = set.iterator()
        set.remove(5)
        // An iterator made before a structural change fails fast on its next call.
        assertThrows(ConcurrentModificationException::class.java) { stale.next() }
        // EMPTY is a shared instance that refuses both mutators.
        assertThrows(UnsupportedOperationException::class.java) { CompactSet.EMPTY.add("a") }
        assertThrows(UnsupportedOperationException::class.java) { CompactSet.EMPTY.remove("a") }
        assertTrue(CompactSet.EMPTY.isEmpty())
    }

    @Test
    fun readAllBytesGivesBackTheWholeStream() {
        // The three sizes cover an empty stream, one that fits in a single capped read, and one
        // that takes twenty reads.
        for (size in listOf(0, 128, 20_000)) {
            // The pattern is the index times 7, wrapped to a byte, so a chunk copied to the wrong
            // place would change the contents.
            val bytes = ByteArray(size) { (it * 7).toByte() }
            // At most 1000 bytes a read, so buffers fill over several reads.
            val stream = object : FilterInputStream(ByteArrayInputStream(bytes)) {
                override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, minOf(len, 1000))
            }
            assertArrayEquals(bytes, ByteStreams.readAllBytes(stream))
        }
        // NullOutputStream accepts a valid slice and still rejects a null array or a slice outside
        // the array.
        val out = NullOutputStream()
        out.write(ByteArray(4), 1, 3)
        assertThrows(NullPointerException::class.java) { out.write(null as ByteArray?) }
        assertThrows(NullPointerException::class.java) { out.write(null, 0, 0) }
        // Each pair breaks the range differently: a negative offset, 2 + 3 running past the 4
        // bytes, and 1 + Int.MAX_VALUE, which overflows int to a negative end.
        for ((off, len) in listOf(-1 to 1, 2 to 3, 1 to Int.MAX_VALUE)) {
            assertThrows(IndexOutOfBoundsException::class.java) { out.write(ByteArray(4), off, len) }
        }
    }

    @Test
    fun whileSubscribedInstancesAreAllEqual() {
        val one = WhileSubscribed()
        // A fresh instance equals any other instance but not an unrelated object.
        assertTrue(one == WhileSubscribed() && one != Any())
        // Every instance hashes to Int.MIN_VALUE, which keeps hashCode consistent with all
        // instances being equal.
        assertEquals(Int.MIN_VALUE, one.hashCode())
        assertEquals("SharingStarted.WhileSubscribed()", one.toString())
    }

    @Test
    fun paintPresetsAndModelSerializers() {
        // LazyFactory(n).invoke() returns a value chosen by n, and these asserts pin down what 8
        // to 11 and 22 yield.
        val red = LazyFactory(8).invoke() as Paint
        assertEquals(listOf(15f, Color.RED), listOf(red.textSize, red.color))
        // Each invoke for 8 yields a new Paint, so changing one cannot leak into the next.
        assertNotSame(red, LazyFactory(8).invoke())
        val outline = LazyFactory(9).invoke() as Paint
        assertEquals(listOf(Paint.Style.STROKE, 3f, Color.BLACK), listOf(outline.style, outline.strokeWidth, outline.color))
        val line = LazyFactory(10).invoke() as Paint
        assertEquals(listOf(Paint.Style.FILL, 3f, Color.BLACK), listOf(line.style, line.strokeWidth, line.color))
        val label = LazyFactory(11).invoke() as Paint
        assertEquals(listOf(32f, Color.BLACK), listOf(label.textSize, label.color))
        @Suppress("UNCHECKED_CAST")
        val serializer = LazyFactory(22).invoke() as KSerializer<List<Episode>>
        // The second episode leaves the trailing fields at their defaults, so the round trip
        // covers both given and default values.
        val episodes = listOf(Episode(1001, "第1集", "http://host/audio/1/1.wav", 0), Episode(1002, "第2集"))
        assertEquals(episodes, Json.decodeFromString(serializer, Json.encodeToString(serializer, episodes)))
    }

    @Test
    fun liveLoadingDialogShowsOnceAndCancels() {
        // The dialog lives in a static field, so it is cleared first to keep this test independent
        // of earlier ones, and dismiss with nothing held returns false.
        LiveLoadingDialog.loadingDialog = null
        assertFalse(LiveLoadingDialog.dismiss())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        LiveLoadingDialog.show(activity)
        val dialog = LiveLoadingDialog.loadingDialog
        assertTrue(dialog.isShowing)
        // The window width is 92 dp converted to pixels at the activity's density.
        assertEquals(Math.round(activity.resources.displayMetrics.density * 92), dialog.window!!.attributes.width)
        val cancel = dialog.findViewById<TextView>(R.id.live_progress_cancel)!!
        assertEquals("取消", cancel.text.toString())
        cancel.performClick()
        // The cancel view closes the dialog by itself, so a later dismiss finds nothing showing
        // and returns false.
        assertFalse(dialog.isShowing || LiveLoadingDialog.dismiss())
        LiveLoadingDialog.show(activity)
        // Showing again on the same activity reuses the held dialog instead of building a new one.
        assertSame(dialog, LiveLoadingDialog.loadingDialog)
        assertTrue(dialog.isShowing && LiveLoadingDialog.dismiss())
        assertFalse(dialog.isShowing)
        // Its activity gone, the dialog is released and the next activity gets its own.
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        // Cleared so that show builds a dialog for first, instead of reusing the one tied to
        // activity.
        LiveLoadingDialog.loadingDialog = null
        LiveLoadingDialog.show(first.get())
        first.destroy()
        assertNull(LiveLoadingDialog.loadingDialog)
        LiveLoadingDialog.show(activity)
        // Once the field has been released, show on the surviving activity works again.
        assertTrue(LiveLoadingDialog.loadingDialog.isShowing && LiveLoadingDialog.dismiss())
    }
}
