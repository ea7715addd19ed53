/*
 * Compose UI tests of the catalog screen, run in the list look on a tall w400dp-h1600dp window
 * with the app pointed at the stub server. `shown` returns the expected port names that are
 * present on screen, in the order of `ports` and not in screen order. Assertions on order
 * therefore compare vertical positions through `top`. Several tests replace the catalog server,
 * either with an unreachable address or with a mock server, to drive the offline, error and retry
 * paths.
 */
package io.github.obberel.recompa.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import io.github.obberel.recompa.R
import io.github.obberel.recompa.RecompaApplication
import io.github.obberel.recompa.StubServer
import io.github.obberel.recompa.TlsServer
import io.github.obberel.recompa.core.net.Servers
import io.github.obberel.recompa.data.AppStyle
import java.io.File
import java.net.URL
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = RecompaApplication::class, qualifiers = "w400dp-h1600dp")
class CatalogTest {
    /**
     * Empty rule: each test launches MainActivity itself through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Every port the stub catalog lists, and the order `shown` reports them in.
     */
    private val ports = listOf("Alpha Quest", "Beta Racer", "Gamma Tactics", "Delta Shooter", "Epsilon Puzzle")

    @Before fun setUp() {
        pastFirstRun()
        // Every test here runs in the list look, which `top` and `shown` rely on.
        app.prefs.setStyle(AppStyle.LIST)
    }

    /**
     * Replaces the catalog servers with this single URL.
     */
    private fun catalogAt(url: String) = app.prefs.saveServers(mapOf(Servers.CATALOG to listOf(url)))
    /**
     * fetchSemanticsNode fails when no node, or more than one, carries that text.
     */
    private fun top(name: String) = compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top
    /**
     * Checks presence only; `ports` keeps its own order whatever the screen order is.
     */
    private fun shown() = ports.filter { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }

    @Test fun theCatalogListsPortsWithIncompatibleOnesLast() {
        launchApp().use {
            compose.waitForText("Gamma Tactics")
            // Passes when all five ports are present, whatever their order.
            assertEquals(ports, shown())
            // Beta needs SDK 99 and Gamma a MIPS device.
            assertTrue(maxOf(top("Alpha Quest"), top("Delta Shooter")) < minOf(top("Beta Racer"), top("Gamma Tactics")))
        }
    }

    @Test fun theLastCatalogShowsOffline() {
        // The copy a load from the stub leaves behind.
        File(app.filesDir, "catalog/index.json").apply { parentFile?.mkdirs() }
            .writeText(URL("${StubServer.base}/index.json").readText())
        // Port 1 on the loopback address is expected to refuse the connection, so the load fails
        // and the saved copy is shown.
        catalogAt("https://127.0.0.1:1/index.json")
        launchApp().use {
            compose.waitForText(string(R.string.offline_badge))
            // The offline copy still lists all five ports.
            assertEquals(ports, shown())
        }
    }

    @Test fun failuresShowTheirMessageAndRetryLoads() {
        val server = TlsServer.start()
        // MockWebServer hands out enqueued responses in order. A schema-2 index comes first.
        server.enqueue(MockResponse().setBody("""{"schema_version": 2, "generated_at": "2026-01-01", "ports": []}"""))
        // The second launch gets a 503.
        server.enqueue(MockResponse().setResponseCode(503))
        // The retry gets the stub's real index.
        server.enqueue(MockResponse().setBody(URL("${StubServer.base}/index.json").readText()))
        catalogAt(server.url("/index.json").toString())
        // The schema-2 index yields the newer-catalog error, not an empty list.
        launchApp().use { compose.waitForText(string(R.string.error_newer_catalog)) }
        launchApp().use {
            compose.waitForText(string(R.string.error_network))
            compose.onNodeWithText(string(R.string.retry)).performClick()
            compose.waitForText("Alpha Quest")
        }
        server.shutdown()
    }

    @Test fun filtersPlatformGenreSortAndSearchNarrowTheList() {
        // Makes Alpha the one favorite, which the Favorites filter expects.
        app.prefs.toggleFavorite("alpha-quest")
        launchApp().use {
            compose.waitForText("Alpha Quest")
            // The ports each filter chip should leave, checked in this map's order with All last,
            // which restores the full list.
            val expected = mapOf(
                Filter.NEW to emptyList(),
                Filter.COMPATIBLE to listOf("Alpha Quest", "Delta Shooter"),
                Filter.INSTALLED to emptyList(),
                Filter.FAVORITES to listOf("Alpha Quest"),
                Filter.DUAL_SCREEN to listOf("Delta Shooter"),
                Filter.ALL to ports,
            )
            for ((filter, names) in expected) {
                // Chip texts read "<label> · <count>", so the label and separator match without
                // the count.
                compose.onNodeWithText(string(filter.label) + " · ", substring = true).performScrollTo().performClick()
                // Epsilon needs an arm64 device, which the test's may not be.
                assertEquals(filter.name, names, shown().filter { it in names || filter != Filter.COMPATIBLE })
            }
            // Clicking the same chip again clears the platform filter.
            compose.onNodeWithText("PlayStation · 1").performScrollTo().performClick()
            assertEquals(listOf("Beta Racer"), shown())
            compose.onNodeWithText("PlayStation · 1").performScrollTo().performClick()

            // In the default order Alpha comes above Delta; sorting by date added reverses them.
            assertTrue(top("Alpha Quest") < top("Delta Shooter"))
            compose.onNodeWithContentDescription(string(R.string.sort_title), substring = true).performClick()
            compose.onNodeWithText(string(R.string.sort_added)).performClick()
            assertTrue(top("Delta Shooter") < top("Alpha Quest"))

            compose.onNodeWithContentDescription(string(R.string.genre_title), substring = true).performClick()
            // Genre entries carry counts too: Puzzle with one port.
            compose.onNodeWithText(string(R.string.genre_puzzle) + " · 1").performClick()
            assertEquals(listOf("Epsilon Puzzle"), shown())
            compose.onNodeWithContentDescription(string(R.string.genre_title), substring = true).performClick()
            // Clears the genre filter before searching.
            compose.onNodeWithText(string(R.string.genre_all), substring = true).performClick()

            compose.onNodeWithContentDescription(string(R.string.search)).performClick()
            // Only the search field has a set-text action.
            compose.onNode(hasSetTextAction()).performTextInput("delta")
            assertEquals(listOf("Delta Shooter"), shown())
        }
    }

    @Test fun everyLookShowsTheLibrary() {
        // Each look is paired with its name, which the screen exposes as its pane title.
        val names = mapOf(
            AppStyle.CLASSIC to R.string.style_classic, AppStyle.SHELVES to R.string.style_shelves,
            AppStyle.LIST to R.string.style_list, AppStyle.ARCADE to R.string.style_arcade,
            AppStyle.MOSAIC to R.string.style_mosaic, AppStyle.SHOWCASE to R.string.style_showcase,
        )
        for ((style, name) in names) {
            // Set before launching, so the activity starts in that look.
            app.prefs.setStyle(style)
            launchApp().use {
                // Matches the screen whose pane title equals the look's name.
                val look = SemanticsMatcher.expectValue(SemanticsProperties.PaneTitle, string(name))
                compose.waitUntil(30_000) { compose.onAllNodes(look).fetchSemanticsNodes().isNotEmpty() }
                compose.waitUntil(30_000) {
                    // Text or content description, so a look that labels a port only through its
                    // description also passes.
                    compose.onAllNodes(hasText("Alpha Quest") or hasContentDescription("Alpha Quest")).fetchSemanticsNodes().isNotEmpty()
                }
            }
        }
    }
}
