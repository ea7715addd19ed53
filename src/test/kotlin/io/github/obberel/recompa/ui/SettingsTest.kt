/*
 * Compose UI tests of the settings screen and diagnostics. One test changes sort, version stats,
 * language and look, then checks the stored values through a fresh UserPrefs and AppLanguage, and
 * checks on a relaunch that the screen shows them as selected. Another test checks that with a
 * French device locale AppLanguage.wrap yields French resources.
 */
package io.github.obberel.recompa.ui

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import io.github.obberel.recompa.R
import io.github.obberel.recompa.RecompaApplication
import io.github.obberel.recompa.core.catalog.PortSort
import io.github.obberel.recompa.data.AppLanguage
import io.github.obberel.recompa.data.AppStyle
import io.github.obberel.recompa.data.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = RecompaApplication::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = pastFirstRun()

    /**
     * Waits for the second-screen section, as a sign that the settings screen has opened.
     */
    private fun openSettings() {
        compose.clickLabel(string(R.string.settings_title))
        compose.waitForText(string(R.string.settings_second_screen), substring = true, ignoreCase = true)
    }

    @Test fun settingsAreChangedAndKept() {
        launchApp().use {
            openSettings()
            compose.onNodeWithText(string(R.string.sort_game)).performScrollTo().performClick()
            compose.onNodeWithText(string(R.string.settings_version_stats)).performScrollTo().performClick()
            compose.onNodeWithText("Español").performScrollTo().performClick()
            compose.onNodeWithText(string(R.string.settings_hint_change)).performClick()
            compose.onNodeWithText(string(R.string.style_arcade)).performScrollTo().performClick()
            // In the arcade look the settings title reads "▶ " and then the title in upper case,
            // which shows that the new look is applied.
            compose.waitForText("\u25B6 " + string(R.string.settings_title).uppercase())
        }
        // A new UserPrefs reads the stored values and not the screen's state.
        val kept = UserPrefs(app)
        assertEquals(AppStyle.ARCADE, kept.style.value)
        assertEquals(PortSort.GAME, kept.sort.value)
        // The click turned version stats off.
        assertFalse(kept.versionStats.value)
        // The chosen language is stored as "es".
        assertEquals("es", AppLanguage.current(app))
        launchApp().use {
            openSettings()
            compose.waitForText("\u25B6 " + string(R.string.settings_title).uppercase())
            // After a relaunch the screen shows the stored choices as selected.
            compose.onNodeWithText("Español").assertIsSelected()
            compose.onNodeWithText(string(R.string.style_arcade)).assertIsSelected()
            compose.onNodeWithText(string(R.string.settings_version_stats), substring = true, ignoreCase = true).assertIsOff()
        }
    }

    /**
     * Sets the device locale to French for this test only.
     */
    @Config(qualifiers = "fr")
    @Test fun theDefaultLanguageFollowsTheDevice() {
        // The first locale of the wrapped context follows the device.
        assertEquals("fr", AppLanguage.wrap(app).resources.configuration.locales[0].language)
    }

    @Test fun diagnosticsOpenAndClose() {
        launchApp().use {
            // Diagnostics opens from its labelled control.
            compose.clickLabel(string(R.string.diagnostics_title))
            compose.waitForText(string(R.string.diagnostics_help))
            compose.onNodeWithText(string(R.string.back)).performClick()
            // Back closes diagnostics and returns to a screen that has the settings control.
            compose.waitGone(string(R.string.diagnostics_help))
            compose.waitForLabel(string(R.string.settings_title))
        }
    }
}
