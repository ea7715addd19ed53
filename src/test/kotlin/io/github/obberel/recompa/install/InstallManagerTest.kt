/*
 * Drives InstallManager end to end against a mock TLS server that serves one APK and honours
 * Range. It covers the checks made before installing, the installer session's answer, pause and
 * resume, downgrade and network refusals, batch updates, and linking an app that is already
 * installed. Package state is set up through Robolectric's package manager shadow.
 */
package io.github.obberel.recompa.install

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
import io.github.obberel.recompa.RecompaApplication
import io.github.obberel.recompa.TlsServer
import io.github.obberel.recompa.core.install.ApkCheck
import io.github.obberel.recompa.core.install.ApkCheckResult
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = RecompaApplication::class, shadows = [HeldSession::class])
class InstallManagerTest {
    private val server = TlsServer.start()
    /**
     * Bytes that depend on their position, so a resumed download joined at the wrong offset would
     * fail the hash check.
     */
    private val apk = ByteArray(300_000) { (it * 31 % 251).toByte() }
    private val t = Installs()

    @After fun stop() = server.shutdown()

    /** Serves [apk], honouring Range; the first, whole answer trickles when [slow]. */
    private fun serve(slow: Boolean = false) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val from = request.getHeader("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                val answer = MockResponse().setBody(Buffer().write(apk, from, apk.size - from))
                if (from > 0) return answer.setResponseCode(206).setHeader("Content-Range", "bytes $from-${apk.size - 1}/${apk.size}")
                return if (slow) answer.throttleBody(8_192, 50, TimeUnit.MILLISECONDS) else answer
            }
        }
    }

    @Test fun installsFromTheServerThroughTheChecksAndTheSession() {
        serve()
        val port = t.port("sm64", server.url("/sm64.apk").toString(), apk)
        t.apkSays("sm64")
        t.manager.install(port, port.forks[0])
        t.answer(PackageInstaller.STATUS_SUCCESS)
        // A successful session leaves the port Idle, and the installed tag is reported as v1.
        assertEquals(InstallPhase.Idle, t.phase("sm64"))
        assertEquals("v1", t.manager.installedTag(port, port.forks[0]))
    }

    @Test fun aFailedCheckIsOverriddenByInstallAnyway() {
        serve()
        // The expected hash comes from other bytes, so the download fails with a HashMismatch that
        // ApkCheck allows to override; installAnyway then completes the install.
        val port = t.port("sm64", server.url("/sm64.apk").toString(), "another file".toByteArray())
        t.apkSays("sm64")
        t.manager.install(port, port.forks[0])
        val failed = t.awaitPhase("sm64") { it is InstallPhase.Failed } as InstallPhase.Failed
        val result = (failed.error as InstallError.Check).result
        assertTrue(result is ApkCheckResult.HashMismatch && ApkCheck.canOverride(result))
        t.manager.installAnyway("sm64")
        t.answer(PackageInstaller.STATUS_SUCCESS)
        assertEquals("v1", t.manager.installedTag(port, port.forks[0]))
    }

    @Test fun aPausedDownloadResumesFromItsPartialFile() {
        serve(slow = true)
        val port = t.port("sm64", server.url("/sm64.apk").toString(), apk)
        t.apkSays("sm64")
        t.manager.install(port, port.forks[0])
        // Waits until more than 10% has arrived, so the partial file is not empty when the
        // download pauses.
        t.awaitPhase("sm64") { it is InstallPhase.Downloading && (it.progress ?: 0f) > 0.1f }
        t.manager.pause("sm64")
        assertTrue(t.phase("sm64") is InstallPhase.Paused)
        t.settle("sm64")
        t.manager.resume("sm64")
        t.answer(PackageInstaller.STATUS_SUCCESS)
        // The hash check passed on the joined bytes, and the second request asked for the rest only.
        assertEquals("v1", t.manager.installedTag(port, port.forks[0]))
        // The first request asked for the whole file; the second must ask for a range starting
        // past zero.
        server.takeRequest()
        assertTrue(server.takeRequest().getHeader("Range")!!.matches(Regex("bytes=[1-9][0-9]*-")))
    }

    @Test fun aDowngradeAndAFailedDownloadAreRefused() {
        serve()
        val port = t.port("sm64", server.url("/sm64.apk").toString(), apk)
        // Installed versionCode 3 against an APK that reports 2 is refused as a Downgrade.
        t.installed("sm64", versionCode = 3)
        t.apkSays("sm64", versionCode = 2)
        t.manager.install(port, port.forks[0])
        assertEquals(InstallPhase.Failed(InstallError.Downgrade), t.awaitPhase("sm64") { it is InstallPhase.Failed })
        // Once the server only answers 404, the retry fails with a Network error.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(404)
        }
        t.manager.install(port, port.forks[0])
        assertEquals(InstallPhase.Failed(InstallError.Network), t.awaitPhase("sm64") { it == InstallPhase.Failed(InstallError.Network) })
    }

    @Test fun updateAllInstallsEveryPendingUpdate() {
        serve()
        // Both ports are installed at an older tag, while the catalog lists v2, so each has a
        // pending update.
        val ports = listOf("a", "b").map {
            t.installed(it)
            t.apkSays(it)
            t.port(it, server.url("/$it.apk").toString(), apk, tag = "v2")
        }
        assertEquals(2, t.manager.pendingUpdates(ports).size)
        t.manager.updateAll(ports)
        // Two success answers, one for each port's session, after which nothing is pending.
        t.answer(PackageInstaller.STATUS_SUCCESS)
        t.answer(PackageInstaller.STATUS_SUCCESS)
        assertEquals(emptyList<PendingUpdate>(), t.manager.pendingUpdates(ports))
    }

    @Test fun linksAndUnlinksAnInstalledApp() {
        val pkg = "org.other.game"
        val application = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "Other Game" }
        // Registers another package with a launcher activity so linkCandidates finds it, under its
        // label.
        shadowOf(t.app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = application })
        shadowOf(t.app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = application } },
        )
        assertEquals(LinkCandidate("Other Game", pkg), t.manager.linkCandidates().single())
        val port = t.port("sm64", server.url("/sm64.apk").toString(), apk)
        // Not signed with the fork's pin, so only a hand-made link binds it.
        assertNull(t.manager.matchingFork(port, pkg))
        t.manager.link(port, port.forks[0], pkg)
        assertTrue(t.manager.isLinked(port, port.forks[0]))
        t.manager.unlink(port, port.forks[0])
        assertFalse(t.manager.isLinked(port, port.forks[0]))
    }
}
