/*
 * Reads and drives a Compose screen under Robolectric without Compose ui-test. It finds the first
 * ViewRootForTest under the activity's decor view, flattens its semantics tree depth-first and
 * matches nodes by the text and content descriptions joined into one label. click runs a node's
 * OnClick action and then advances the main looper in 16 ms frames; waitUntil alternates frames
 * with real sleeps so background threads can post results. draw renders the decor view into an
 * ARGB bitmap, which drawsColor scans and writePng saves.
 */
package com.sysanor.offline.ui.screens

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.arch.core.executor.testing.CountingTaskExecutorRule
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Reads and taps an activity's Compose screen through its semantics tree (Compose ui-test is not served here). */
class ComposeScreen(private val activity: Activity) {
    // One frame per 16 ms of looper time, as on a 60 Hz display (Robolectric's default runs one a millisecond).
    init { ShadowChoreographer.setFrameDelay(Duration.ofMillis(16)) }

    /**
     * Depth-first over the view tree, returning the first Compose root found, or null when the
     * window holds none.
     */
    private fun composeRoot(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        // Before any content is set there is no Compose root, so every lookup then sees an empty
        // screen.
        val root = composeRoot(activity.window.decorView) ?: return emptyList()
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { all += node; node.children.forEach(::walk) }
        walk(root.semanticsOwner.rootSemanticsNode)
        return all
    }

    /**
     * Joins all texts and descriptions with spaces; shows and click test whether the wanted string
     * is contained in this label, not equal to it.
     */
    private fun SemanticsNode.label(): String = (
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
        ).joinToString(" ")

    /** Every text and description on screen, in tree order. */
    fun texts(): List<String> = nodes().map { it.label() }.filter(String::isNotBlank)

    fun shows(text: String): Boolean = nodes().any { text in it.label() }

    /** Taps the first clickable node whose text or description holds [text] (a closed drawer's items come last). */
    fun click(text: String) {
        // Takes the first match in tree order that has an OnClick action, so a text shown twice is
        // clicked where it comes first.
        val node = nodes().firstOrNull { text in it.label() && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: error("nothing clickable shows \"$text\"; on screen: ${texts()}")
        node.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    /** Runs the main looper [millis] ahead in frame-sized steps. */
    fun idle(millis: Long = 100) {
        // Whole 16 ms frames: the default 100 ms gives 6 frames (96 ms), and anything under 16
        // still runs one.
        repeat((millis / 16).toInt().coerceAtLeast(1)) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    }

    /** Idles until [condition] holds, letting background threads (database, network) finish between frames. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        // Up to 200 rounds of two frames (32 ms of looper time) plus 25 ms of real sleep, checking
        // the condition after each round's frames.
        repeat(200) {
            idle(32)
            if (condition()) return
            Thread.sleep(25)
        }
        error("timed out waiting for $what; on screen: ${texts()}")
    }

    /** True once Room's background threads, counted by [tasks], and the main looper have nothing left to run. */
    fun settled(tasks: CountingTaskExecutorRule): Boolean = tasks.isIdle && shadowOf(Looper.getMainLooper()).isIdle

    /** Draws the window into a bitmap (pixels need native graphics). */
    fun draw(): Bitmap {
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out width and height, so it is only meaningful
        // once the activity has been laid out.
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** True when some pixel of the window has [color]. */
    fun drawsColor(color: Int): Boolean = draw().let { bitmap ->
        IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }.contains(color)
    }

    /** Draws the window into a PNG file. */
    fun writePng(file: File) {
        // Creates the parent directories first; parentFile is null for a bare file name, and then
        // nothing is created.
        file.parentFile?.mkdirs()
        file.outputStream().use { draw().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
