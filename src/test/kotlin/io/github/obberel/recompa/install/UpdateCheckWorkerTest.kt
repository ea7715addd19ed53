/*
 * Tests UpdateCheckWorker against a TLS mock server that serves a one-port catalog at /index.json
 * and "{}" at every other path. It also records each path that starts with /download. Construction
 * order matters: the server starts, Installs clears the sender queue and allows installs, the port
 * is built with the server's URL, and only then are the dispatcher and the saved catalog and
 * feedback servers set. `check` runs the worker's doWork directly, outside WorkManager's
 * scheduling, so each call is exactly one run.
 */
package io.github.obberel.recompa.install

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import io.github.obberel.recompa.RecompaApplication
import io.github.obberel.recompa.TlsServer
import io.github.obberel.recompa.core.catalog.CatalogIndex
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(application = RecompaApplication::class)
class UpdateCheckWorkerTest {
    /**
     * One server for each test instance, shut down after each test.
     */
    private val server = TlsServer.start()
    private val t = Installs()
    /**
     * Filled on the server's thread and read on the test thread, so additions synchronize on the
     * list.
     */
    private val pings = mutableListOf<String>()
    /**
     * The release tag is v2, while `installed("a")` registers the package with version name "1".
     */
    private val port = t.port("a", server.url("/a.apk").toString(), ByteArray(1), tag = "v2")

    init {
        // A schema-1 index that holds only this port.
        val catalog = Json.encodeToString(CatalogIndex.serializer(), CatalogIndex(1, "2026-01-01", listOf(port)))
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The recorded path keeps its query string, as in "/download?from=app&v=0.5.0".
                if (request.path!!.startsWith("/download")) synchronized(pings) { pings.add(request.path!!) }
                // Only the exact path /index.json gets the catalog; any other request gets "{}".
                return MockResponse().setBody(if (request.path == "/index.json") catalog else "{}")
            }
        }
        val base = server.url("/").toString()
        // The feedback server is the server's root, so a ping reaches the dispatcher under
        // /download.
        t.app.prefs.saveServers(mapOf("catalog" to listOf(base + "index.json"), "feedback" to listOf(base)))
    }

    @After fun stop() = server.shutdown()

    /**
     * runBlocking waits for doWork and returns its Result.
     */
    private fun check() = runBlocking { TestListenableWorkerBuilder<UpdateCheckWorker>(t.app).build().doWork() }

    @Test fun notifiesWhenPortUpdatesArePending() {
        // RecompaApplication's start scheduled the periodic check.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(t.app).getWorkInfosForUniqueWork("update-check").get().single().state)
        // Without this grant the worker's notification could not be posted on a platform that
        // gates notifications behind a runtime permission.
        shadowOf(t.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Installs package a at version code 1.
        t.installed("a")
        assertEquals(ListenableWorker.Result.success(), check())
        // `single()` fails when zero notifications or more than one were posted.
        val shown = shadowOf(t.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("1 port update available", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("updates", shown.channelId)
    }

    @Test fun theVersionPingIsSentOnceAndNotAgainTheSameDay() {
        // With update notifications off, only the ping is under test.
        t.app.prefs.setUpdateNotifications(false)
        // The first feedback server is down: the ping passes on to the next.
        val down = TlsServer.start().run { url("/").toString().also { shutdown() } }
        // The unreachable server comes first, so the ping arrives only if the worker falls through
        // to the second.
        t.app.prefs.saveServers(mapOf("feedback" to listOf(down, server.url("/").toString())))
        // Two runs on the same day.
        check()
        check()
        // Exactly one recorded request, so the second run sent no ping at all.
        assertEquals(listOf("/download?from=app&v=0.5.0"), pings)
        // Equal times mean the latest attempt was the one that succeeded.
        assertEquals(t.app.prefs.lastVersionPingAttempt(), t.app.prefs.lastVersionPingSuccess())
    }
}
