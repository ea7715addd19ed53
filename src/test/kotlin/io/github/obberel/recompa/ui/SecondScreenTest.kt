/*
 * Tests second-display support. A second display is added, a port is opened by deep link, and the
 * test checks that a SecondScreenActivity start was requested. It then starts that port's install.
 * Robolectric puts every activity on the default display, so the test shows SecondScreenContent in
 * a plain ComponentActivity, fed by the app's shared secondScreen state, and checks there for the
 * port's text and the downloads section.
 */
package io.github.obberel.recompa.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import io.github.obberel.recompa.R
import io.github.obberel.recompa.RecompaApplication
import io.github.obberel.recompa.display.SecondScreenActivity
import io.github.obberel.recompa.ui.theme.RecompaTheme
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
@Config(application = RecompaApplication::class)
class SecondScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = pastFirstRun()

    @Test fun aSecondDisplayShowsTheOpenedPortAndTheDownloads() {
        // A second display, added before launch so that MainActivity sees it on start.
        ShadowDisplayManager.addDisplay("w800dp-h480dp")
        // Lets the app report that it may request installs, so the install can start.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launchApp(ALPHA).use { scenario ->
            compose.waitForText(ALPHA_TEXT)
            // The companion is started for the added display.
            assertEquals(SecondScreenActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
            // Formats the install label with an empty size and drops the closing parenthesis,
            // which leaves text that matches the button whatever size it shows.
            compose.onNode(hasText(string(R.string.action_install_size, "").removeSuffix(")"), substring = true) and hasClickAction()).performScrollTo().performClick()
            // Any entry in the phases map shows that the install started.
            compose.waitUntil(30_000) { app.installManager.phases.value.isNotEmpty() }
        }
        // Robolectric puts every activity on the default display, so the companion's content is
        // shown here as SecondScreenActivity shows it.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // The same state object MainActivity fed, so the port opened there shows up here.
            RecompaTheme { SecondScreenContent(app.secondScreen) }
        }
        compose.waitForText(ALPHA_TEXT)
        compose.waitForText(string(R.string.downloads_channel), substring = true)
    }
}
