package com.garverex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app on this machine, with Robolectric as its host: `mvn -B test -Dtest=RunApp`.
 * MainActivity opens with the app's own Application and manifest; the texts on screen are printed
 * and the screen is written to target/garverex-screen.png. Not part of the test run (no Test suffix).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // The first composition can take several seconds, so the texts are only read once the
        // dashboard title exists.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Dashboard")).fetchSemanticsNodes().isNotEmpty() }
        // Advances the test clock two seconds so content driven by time has settled before it is
        // printed.
        compose.mainClock.advanceTimeBy(2_000)
        // The unmerged tree is walked so every text node prints on its own; each window, such as a
        // dialog, has its own root.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            println("== window ==")
            printTexts(root)
        }
        val view = compose.activity.window.decorView
        // The bitmap matches the decor view's measured size. The native graphics mode makes
        // drawing into it produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/garverex-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(node: SemanticsNode) {
        // A node can hold several text entries plus an editable value, so input fields print their
        // current content too.
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        texts.filter { it.isNotBlank() }.forEach { println(it) }
        node.children.forEach { printTexts(it) }
    }
}
