/*
 * Compose UI tests of the app's dialogs and banners: suggesting a port, notices, what's-new notes,
 * the welcome screen and the app's own update banner. Each test starts past the first run against
 * the stub server, then clears or sets one stored flag so that the dialog under test appears. Most
 * tests launch twice: once to see and dismiss the dialog, and once more to check that it stays
 * gone. The rule uses Dispatchers.Main, so a send's toast runs where ShadowToast records it.
 */
package io.github.obberel.recompa.ui

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import io.github.obberel.recompa.MainActivity
import io.github.obberel.recompa.R
import io.github.obberel.recompa.RecompaApplication
import io.github.obberel.recompa.TlsServer
import io.github.obberel.recompa.core.net.Servers
import io.github.obberel.recompa.data.WhatsNew
import io.github.obberel.recompa.install.InstallPhase
import kotlinx.coroutines.Dispatchers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = RecompaApplication::class)
class DialogsTest {
    // Effects resume on the main thread, as on a device: the rule's own dispatcher would resume a send's
    // toast on the network thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)

    /**
     * pastFirstRun marks the welcome and the stub's notice as seen, so other tests see neither.
     */
    @Before fun setUp() = pastFirstRun()

    /**
     * Three inputs in turn. A URL that is not a repository gives the bad-URL message. A repository
     * already in the catalog names its port. A new repository is sent, the dialog closes and a
     * toast confirms.
     */
    @Test fun aSuggestionIsCheckedThenSent() {
        launchApp().use {
            compose.clickLabel(string(R.string.suggest_title))
            val url = compose.onNodeWithText(string(R.string.suggest_url))
            url.performTextReplacement("https://example.com/somewhere")
            compose.waitForText(string(R.string.suggest_bad_url))
            url.performTextReplacement("stub-org/alpha-quest")
            compose.waitForText(string(R.string.suggest_already, "Alpha Quest"))
            url.performTextReplacement("https://github.com/zeta-dev/zeta-kart")
            compose.onNodeWithText(string(R.string.feedback_send)).performClick()
            compose.waitGone(string(R.string.suggest_title))
            assertTrue(ShadowToast.showedToast(string(R.string.suggest_sent)))
        }
    }

    @Test fun aSuggestionBeingSentCanBeLeftAfterTheActivityIsRecreated() {
        // Sent, then recreated before the send runs: ActivityScenario would let the send finish first.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.clickLabel(string(R.string.suggest_title))
        compose.onNodeWithText(string(R.string.suggest_url)).performTextReplacement("https://github.com/zeta-dev/zeta-kart")
        // Calls the click action straight from the semantics config, so the send is only queued
        // when recreate runs.
        compose.onNodeWithText(string(R.string.feedback_send)).fetchSemanticsNode().config[SemanticsActions.OnClick].action!!()
        activity.recreate()
        compose.waitForText(string(R.string.suggest_title))
        // After recreation the dialog is shown again with Send enabled, so it can be sent again or
        // left.
        compose.onNodeWithText(string(R.string.feedback_send)).assertIsEnabled()
        // Runs what the destroyed activities left queued, so that no later test waits on it.
        activity.pause().stop().destroy()
        // Runs whatever is still queued on the main looper once the destroyed activity is gone.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun aNoticeShowsOnce() {
        // Clearing the seen ids makes the stub's notice new again.
        app.getSharedPreferences("notices", Context.MODE_PRIVATE).edit().clear().commit()
        val message = "You are connected to the local test server."
        launchApp().use {
            compose.waitForText(message)
            compose.onNodeWithContentDescription(string(R.string.dismiss)).performClick()
            compose.waitGone(message)
        }
        launchApp().use {
            compose.waitForLabel(string(R.string.suggest_title))
            // After dismissal, a second launch shows the notice no more.
            assertTrue(compose.onAllNodesWithText(message).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test fun aCriticalNoticeStaysUntilItsLinkIsOpened() {
        val server = TlsServer.start()
        // The files servers are asked for version.json too: only notice.json answers.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/notice.json") MockResponse().setBody("""{"id":"c1","message":"Update now","level":"critical","url":"https://x.example"}""")
                else MockResponse().setResponseCode(404)
        }
        // Only the files servers point here.
        app.prefs.saveServers(mapOf(Servers.FILES to listOf(server.url("/").toString())))
        launchApp().use {
            compose.waitForText("Update now")
            compose.onNodeWithContentDescription(string(R.string.dismiss)).performClick()
            // Dismissing does not remove a critical notice: exactly one copy must still be shown
            // within 10 s.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Update now").fetchSemanticsNodes().size == 1 }
        }
        launchApp().use {
            compose.waitForText("Update now")
            // Opening the link is what clears it.
            compose.onNodeWithText(string(R.string.notice_open_link)).performClick()
            compose.waitGone("Update now")
        }
        launchApp().use {
            compose.waitForLabel(string(R.string.suggest_title))
            // A third launch confirms that it stays cleared.
            assertTrue(compose.onAllNodesWithText("Update now").fetchSemanticsNodes().isEmpty())
        }
        server.shutdown()
    }

    @Test fun whatsNewShowsAfterAnUpdate() {
        // A stored older version makes the current one count as an update, so its notes ("Six
        // looks") appear.
        app.getSharedPreferences("whats_new", Context.MODE_PRIVATE).edit().putString("seen_version", "0.4.0").commit()
        launchApp().use {
            compose.waitForText("Six looks")
            compose.onNodeWithContentDescription(string(R.string.dismiss)).performClick()
            compose.waitGone("Six looks")
        }
        launchApp().use {
            compose.waitForLabel(string(R.string.suggest_title))
            assertTrue(compose.onAllNodesWithText("Six looks").fetchSemanticsNodes().isEmpty())
        }
        // An update to a version without bundled notes shows none.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.6.0"
        // The app reports 0.6.0, for which there are no bundled notes, so WhatsNew has no version
        // to show.
        assertNull(WhatsNew(app).version)
    }

    @Test fun welcomeShowsOnTheFirstRun() {
        // Clearing the welcome flag makes the next launch a first run.
        app.getSharedPreferences("welcome", Context.MODE_PRIVATE).edit().clear().commit()
        // Lets the app report that it may request installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launchApp().use {
            compose.waitForText(string(R.string.welcome_title))
            compose.onNodeWithText(string(R.string.welcome_start)).performClick()
            compose.waitGone(string(R.string.welcome_title))
        }
        launchApp().use {
            compose.waitForLabel(string(R.string.suggest_title))
            assertTrue(compose.onAllNodesWithText(string(R.string.welcome_title)).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test fun theUpdateBannerInstallsTheNewerRelease() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launchApp().use {
            // The stub offers the app itself at 0.6.0.
            compose.waitForText(string(R.string.update_available, "0.6.0"))
            compose.onNodeWithText(string(R.string.update_install)).performClick()
            // The app's own install is keyed "recompa" in the phases map.
            val phase = { app.installManager.phases.value["recompa"] }
            // The release's APK is fetched, checked and handed to the system installer.
            runCatching { compose.waitUntil(30_000) { phase() == InstallPhase.AwaitingUser } }
            // Passes either when the phase reached AwaitingUser or when an installer session was
            // opened; on failure it prints the phase.
            assertTrue("${phase()}", phase() == InstallPhase.AwaitingUser || app.packageManager.packageInstaller.mySessions.isNotEmpty())
        }
    }
}
