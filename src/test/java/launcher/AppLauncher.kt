package launcher

import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.runDesktopComposeUiTest
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import server.StandInServer

/**
 * Does the host's part for a manual run (not picked up by the normal test run):
 * mvn -q test -Dtest=AppLauncher -Dactivity=MainActivity -Dsteps="click:书架;wait:1000;shot:/tmp/shelf.png"
 * Steps, separated by ';': click:TEXT, type:TEXT (into the first text field), wait:MS, shot:FILE.png.
 * The texts on screen are printed after the start and after each step.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun launch() {
        // Only an unset or blank property is replaced, so a given -Dapi.base.url wins. start()
        // returns the same URL if the server is already running.
        if (System.getProperty("api.base.url").isNullOrBlank()) System.setProperty("api.base.url", StandInServer.start())
        val name = System.getProperty("activity", "MainActivity")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName("com.priratra.chengziqipao.$name") as Class<ComponentActivity>
        // setup() takes the activity through creation to resumed, so setContent has run by now; !!
        // throws if it never did.
        val content = Robolectric.buildActivity(type).setup().get().content!!
        runDesktopComposeUiTest(width = 400, height = 860) {
            setContent { content() }
            // Real time for the network and the player, the same time on Compose's clock for delays and animations.
            fun settle(ms: Long) = repeat((ms / 100).toInt().coerceAtLeast(1)) { Thread.sleep(100); mainClock.advanceTimeBy(100); waitForIdle() }
            fun printScreen(step: String) {
                val texts = onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap {
                    it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { text -> text.text } +
                        it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { text -> "[$text]" }
                }
                println("== $step\n" + texts.joinToString(" | "))
            }
            // 1500 ms is 15 rounds of 100 ms. A wait below 100 ms still gets one round, and 250 ms
            // gets two, since the division rounds down.
            settle(1500)
            printScreen("start $name")
            for (step in System.getProperty("steps", "").split(';').filter { it.isNotBlank() }) {
                val verb = step.substringBefore(':')
                // The step is split at the first colon, so "click:a:b" clicks "a:b". A step
                // without a colon keeps its whole text as the argument, so "wait" fails in toLong.
                val argument = step.substringAfter(':')
                when (verb) {
                    "click" -> onAllNodes(hasText(argument) or hasContentDescription(argument)).onFirst().performClick()
                    "type" -> onAllNodes(hasSetTextAction()).onFirst().performTextInput(argument)
                    "wait" -> settle(argument.toLong())
                    // The topmost root: a dialog when one is open.
                    "shot" -> ImageIO.write(onAllNodes(isRoot()).onLast().captureToImage().toAwtImage(), "png", File(argument))
                    else -> error("unknown step $step")
                }
                settle(500)
                printScreen(step)
            }
        }
    }
}
