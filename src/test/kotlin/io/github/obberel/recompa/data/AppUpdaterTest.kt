/*
 * Drives AppUpdater.check against two local TLS servers set as the FILES servers. It checks that a
 * failing or unreadable server falls over to the next one, and that a release is offered only when
 * it is newer than this build's versionName. It also checks that a nightly token sends the check
 * to the FEEDBACK servers instead.
 */
package io.github.obberel.recompa.data

import io.github.obberel.recompa.TlsServer
import io.github.obberel.recompa.core.net.Servers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val first = TlsServer.start()
    private val second = TlsServer.start()

    @After fun stop() { first.shutdown(); second.shutdown() }

    /**
     * A minimal version file with the given version and a fixed https APK URL.
     */
    private fun version(v: String) = MockResponse().setBody("""{"version":"$v","apk_url":"https://x.example/recompa.apk"}""")

    @Test fun offersTheFirstReadableReleaseOnlyWhenItIsNewer() {
        UserPrefs(app).saveServers(mapOf(Servers.FILES to listOf(first.url("/").toString(), second.url("/").toString())))
        // The first server's 500 sends the check on to the second, which is asked for
        // /version.json.
        first.enqueue(MockResponse().setResponseCode(500))
        second.enqueue(version("0.6.0"))
        assertEquals("0.6.0", runBlocking { AppUpdater(app).check() }?.version)
        assertEquals("/version.json", second.takeRequest().path)
        // An unreadable body also falls over. v0.5.0 is no newer than this build, so nothing is
        // offered, and the second server has now been asked twice.
        first.enqueue(MockResponse().setBody("{broken"))
        second.enqueue(version("v0.5.0"))
        assertNull(runBlocking { AppUpdater(app).check() })
        assertEquals(2, second.requestCount)
        // Once this build is 0.6.0, the same release is no longer offered.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.6.0"
        first.enqueue(version("0.6.0"))
        assertNull(runBlocking { AppUpdater(app).check() })
    }

    @Test fun aNightlyTokenAsksTheFeedbackServersForTheLatestNightly() {
        // The feedback server is given with an empty path, while the files server stays set so the
        // test can show it is never asked.
        UserPrefs(app).saveServers(mapOf(Servers.FILES to listOf(second.url("/").toString()), Servers.FEEDBACK to listOf(first.url("").toString())))
        // NightlyToken keeps its state across tests, so the token is cleared right after the check
        // and before any assert runs.
        NightlyToken.set(app, "secret")
        first.enqueue(MockResponse().setBody("""{"number":1027}"""))
        val nightly = runBlocking { AppUpdater(app).check() }
        NightlyToken.set(app, null)
        assertEquals("nightly-1027", nightly?.tag)
        // The token goes out as a Bearer header, and the FILES server gets no request.
        assertEquals("Bearer secret", first.takeRequest().getHeader("Authorization"))
        assertEquals(0, second.requestCount)
    }
}
