// Host stand-in (test side): plays the user's part on a Compose screen under Robolectric, which has
// no display of its own. It reads the nodes on screen, taps them with real touch events and saves
// what the window shows as a PNG. Used by the start command and the tests.
package com.ralmelin.wallplayz.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

class Screen(val activity: Activity) {

    /**
     * Runs the main looper until the screen settles. Nothing draws frames here, so each step also
     * measures and lays out what Compose changed, as a device's next frame would (a LazyColumn
     * composes its new items only then).
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            composeRoot()?.measureAndLayoutForTest()
        }
    }

    private fun composeRoot(view: View = activity.window.decorView): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) composeRoot(view.getChildAt(i))?.let { return it }
        return null
    }

    fun nodes(): List<SemanticsNode> =
        composeRoot()?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true) ?: emptyList()

    /** The words of a node: its texts and content description. */
    private fun words(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** Every text on screen, top to bottom. */
    fun texts(): List<String> =
        nodes().sortedBy { it.boundsInRoot.top }.flatMap { words(it) }

    fun has(text: String) = nodes().any { text in words(it) }

    /** Taps the node showing [text] (its [index]-th match) at its centre. */
    fun tap(text: String, index: Int = 0) {
        val node = nodes().filter { text in words(it) }.getOrNull(index)
            ?: error("No \"$text\" on screen: ${texts()}")
        val c = node.boundsInRoot.center
        val root = composeRoot()!!.view
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c.x, c.y, 0))
        idle()
    }

    /** What the window shows (real pixels under native graphics). */
    fun capture(): Bitmap {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    fun save(file: File): File {
        file.parentFile?.mkdirs()
        file.outputStream().use { capture().compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
