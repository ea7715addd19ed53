/*
 * Checks that the pause, resume and cancel actions of the download notification drive the install
 * state of sm64 through DownloadActionReceiver. A slow mock server keeps the download running long
 * enough for each action to land mid-transfer.
 */
package io.github.obberel.recompa.install

import android.os.Looper
import io.github.obberel.recompa.RecompaApplication
import io.github.obberel.recompa.TlsServer
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(application = RecompaApplication::class)
class DownloadActionReceiverTest {
    private val server = TlsServer.start()
    private val t = Installs()

    @After fun stop() = server.shutdown()

    /**
     * Fires the receiver's PendingIntent for sm64, then runs the main looper so the receiver has
     * finished before the caller asserts.
     */
    private fun tap(action: String) {
        DownloadActionReceiver.pendingIntent(t.app, action, "sm64").send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun theNotificationActionsPauseResumeAndCancel() {
        val apk = ByteArray(400_000)
        // Two responses, one for the first download and one for the resume. At 8,192 bytes every
        // 50 ms, 400,000 bytes take about 2.4 s, so the pause arrives mid-download.
        repeat(2) { server.enqueue(MockResponse().setBody(Buffer().write(apk)).throttleBody(8_192, 50, TimeUnit.MILLISECONDS)) }
        val port = t.port("sm64", server.url("/sm64.apk").toString(), apk)
        t.manager.install(port, port.forks[0])
        // Waits until some progress is reported, so that pausing has a transfer to stop.
        t.awaitPhase("sm64") { it is InstallPhase.Downloading && (it.progress ?: 0f) > 0f }
        tap(DownloadActionReceiver.PAUSE)
        assertTrue(t.phase("sm64") is InstallPhase.Paused)
        t.settle("sm64")
        tap(DownloadActionReceiver.RESUME)
        assertTrue(t.phase("sm64") is InstallPhase.Downloading)
        // Pauses again through the manager so that CANCEL acts on a paused download. Cancelling
        // ends in Idle and deletes the partial APK.
        t.manager.pause("sm64")
        tap(DownloadActionReceiver.CANCEL)
        assertEquals(InstallPhase.Idle, t.awaitPhase("sm64") { it == InstallPhase.Idle })
        assertFalse(File(t.app.cacheDir, "apks/sm64.apk").exists())
    }
}
