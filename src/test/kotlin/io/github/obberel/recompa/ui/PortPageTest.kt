/*
 * Compose UI tests of a port's page, opened by the ALPHA deep link after the first run, against
 * the stub server. They check that every look shows the page's sections, that a favorite is stored
 * and survives a relaunch, and that a sent report appears on the page. The rule uses
 * Dispatchers.Main so that effects resume on the main thread.
 */
package io.github.obberel.recompa.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import io.github.obberel.recompa.R
import io.github.obberel.recompa.RecompaApplication
import io.github.obberel.recompa.data.AppStyle
import io.github.obberel.recompa.data.UserPrefs
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = RecompaApplication::class)
class PortPageTest {
    // Effects resume on the main thread, as on a device: the rule's own dispatcher would resume a send's
    // toast on the network thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)

    /**
     * Each test starts past the welcome and the stub's notice.
     */
    @Before fun setUp() = pastFirstRun()

    @Test fun everyLookShowsThePortPage() {
        // Every AppStyle entry, so a newly added look is covered without a change here.
        for (style in AppStyle.entries) {
            app.prefs.setStyle(style)
            launchApp(ALPHA).use {
                compose.waitForText(ALPHA_TEXT)
                // Matched as case-insensitive substrings, so a look that changes a title's case or
                // decorates it still passes.
                for (section in listOf(R.string.section_requirements, R.string.section_versions, R.string.section_reports, R.string.section_gallery)) {
                    // The message names the look and the missing section.
                    assertTrue("$style: ${string(section)}", compose.onAllNodesWithText(string(section), substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty())
                }
            }
        }
    }

    @Test fun aFavoriteIsKept() {
        launchApp(ALPHA).use {
            compose.waitForLabel(string(R.string.favorite_add))
            // Adding the favorite swaps the control's label to the remove label.
            compose.onNodeWithContentDescription(string(R.string.favorite_add)).performClick()
            compose.waitForLabel(string(R.string.favorite_remove))
        }
        // A new UserPrefs reads what was stored, not the screen's state.
        assertTrue("alpha-quest" in UserPrefs(app).favorites.value)
        // After a relaunch the port is still a favorite.
        launchApp(ALPHA).use { compose.waitForLabel(string(R.string.favorite_remove)) }
    }

    @Test fun aSentReportShowsAtOnce() {
        launchApp(ALPHA).use {
            compose.waitForText(string(R.string.reports_add))
            // Scrolls to the add-report control before clicking it.
            compose.onNodeWithText(string(R.string.reports_add)).performScrollTo().performClick()
            compose.onNodeWithText(string(R.string.report_great)).performClick()
            compose.onNodeWithText(string(R.string.feedback_send)).performClick()
            // The sent report appears at once under this device, named "robolectric" as
            // Robolectric reports it.
            compose.waitForText(string(R.string.reports_this_device, "robolectric"))
        }
    }
}
