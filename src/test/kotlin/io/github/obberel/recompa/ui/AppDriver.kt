package io.github.obberel.recompa.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import io.github.obberel.recompa.MainActivity
import io.github.obberel.recompa.RecompaApplication
import io.github.obberel.recompa.StubServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs

/** Drives the app from MainActivity, against stubs/server.py. */
internal val app get() = RuntimeEnvironment.getApplication() as RecompaApplication

internal fun string(id: Int, vararg args: Any): String = app.getString(id, *args)

/** The app pointed at the stub, past its first run: welcome closed, the stub's notice seen. */
internal fun pastFirstRun() {
    freshViewModels()
    StubServer.use(app)
    app.prefs.askedNotificationPermission = true
    // Room for downloads: Robolectric's file systems report no free space.
    ShadowStatFs.registerStats("/", 100_000, 100_000, 100_000)
    app.getSharedPreferences("welcome", Context.MODE_PRIVATE).edit().putBoolean("seen", true).commit()
    app.getSharedPreferences("notices", Context.MODE_PRIVATE).edit().putStringSet("seen_ids", setOf("stub-notice-1")).commit()
}

/** The view-model factory keeps the first test's Application in a static, and with it that test's settings. */
internal fun freshViewModels() =
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

/** Starts MainActivity, with a recompa:// deep link when [link] is given. */
internal fun launchApp(link: String? = null): ActivityScenario<MainActivity> = ActivityScenario.launch(
    Intent(app, MainActivity::class.java).apply {
        link?.let { action = Intent.ACTION_VIEW; data = Uri.parse(it) }
    },
)

internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, ignoreCase: Boolean = false) =
    waitUntil(30_000) { onAllNodesWithText(text, substring, ignoreCase).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.waitForLabel(label: String) =
    waitUntil(30_000) { onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.waitGone(text: String) =
    waitUntil(30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/** Clicks the first control labelled [label] through its click action, wherever the layout puts it. */
internal fun ComposeTestRule.clickLabel(label: String) {
    waitForLabel(label)
    onAllNodesWithContentDescription(label).onFirst().performSemanticsAction(SemanticsActions.OnClick)
}

internal const val ALPHA = "recompa://port/alpha-quest"
internal const val ALPHA_TEXT = "A 3D adventure, recompiled to run natively."
