package io.github.obberel.recompa

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start on this host, where Robolectric is the device: tools/start.sh runs it against the
 * stub server (its name matches no test pattern, so `mvn test` leaves it out). Points the app's server
 * settings at the stub, starts RecompaApplication and MainActivity, waits for the catalog, prints the
 * texts on screen and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = RecompaApplication::class, qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecompaHost {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Loads the native graphics runtime and its java.nio class references on this thread first:
            // set up first from an image loader's thread, they now and then abort the JVM
            // (JniConstants: class not found).
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
            val base = System.getProperty("stub.base") ?: error("-Dstub.base=https://127.0.0.1:PORT is needed")
            ApplicationProvider.getApplicationContext<RecompaApplication>().prefs
                .saveServers(mapOf("catalog" to listOf("$base/index.json"), "files" to listOf(base), "feedback" to listOf(base)))
        }
    }).around(compose)

    @Test fun start() {
        val loading = compose.activity.getString(R.string.loading)
        compose.waitUntil(60_000) { compose.onAllNodesWithText(loading).fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
        // The main window and any dialog on it (a dialog is a root of its own).
        println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE))
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }
}
