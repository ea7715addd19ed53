/*
 * Checks how NoticeCenter fetches a notice from the FILES server and limits how often it fetches.
 * Each test starts new centers to show that its seen, pinned and last-fetch state survives a
 * restart. A critical notice stays pinned until its link is opened, a plain notice is shown once,
 * and a notice whose max_version is below this build is dropped.
 */
package io.github.obberel.recompa.data

import io.github.obberel.recompa.TlsServer
import io.github.obberel.recompa.core.net.Servers
import java.time.Duration
import java.time.Instant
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
class NoticeCenterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TlsServer.start()
    /**
     * A fixed instant, so checkAt offsets in hours are exact.
     */
    private val now = Instant.parse("2026-03-01T12:00:00Z")

    @After fun stop() = server.shutdown()

    /**
     * Stores the mock server as the only FILES server before each new center is made, so every
     * instance reads the same setting.
     */
    private fun center(): NoticeCenter {
        UserPrefs(app).saveServers(mapOf(Servers.FILES to listOf(server.url("/").toString())))
        return NoticeCenter(app)
    }

    private fun NoticeCenter.checkAt(hours: Long) = runBlocking { check(now + Duration.ofHours(hours)) }

    @Test fun aCriticalNoticeStaysPinnedUntilItsLinkIsOpened() {
        val body = """{"id":"c1","message":"Update now","level":"critical","url":"https://x.example"}"""
        server.enqueue(MockResponse().setBody(body))
        val center = center()
        // A critical notice fills both notice and critical.
        center.checkAt(0)
        val notice = center.notice.value!!
        assertEquals("c1", center.critical.value?.id)
        // Five hours later the center does not fetch again: the server was asked once.
        center.checkAt(5)
        assertEquals(1, server.requestCount)

        // A new instance restores the pinned notice from storage without a fetch.
        val relaunched = center()
        assertEquals(notice, relaunched.critical.value)
        // Marking it seen keeps it pinned; only linkOpened unpins it, and a new instance finds it
        // unpinned too.
        relaunched.seen(notice)
        assertEquals(notice, relaunched.critical.value)
        relaunched.linkOpened(notice)
        assertNull(relaunched.critical.value)
        assertNull(center().critical.value)

        // Six hours on it is fetched again, but a seen notice is not shown twice.
        server.enqueue(MockResponse().setBody(body))
        val later = center()
        // Six hours on, the notice is fetched again, but id c1 was already seen, so neither notice
        // nor critical is set.
        later.checkAt(6)
        assertEquals(2, server.requestCount)
        assertNull(later.notice.value)
        assertNull(later.critical.value)
    }

    @Test fun aPlainNoticeIsShownOnceAndNeverPinned() {
        // With no level the notice is plain, so it is not pinned, and seen clears it.
        server.enqueue(MockResponse().setBody("""{"id":"i1","message":"Hello","url":"https://x.example"}"""))
        val center = center()
        center.checkAt(0)
        val notice = center.notice.value!!
        assertNull(center.critical.value)
        center.seen(notice)
        assertNull(center.notice.value)
        // A notice meant for builds up to 0.5.0 is not shown once this build is 0.6.0.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.6.0"
        // max_version 0.5.0 is below this build's 0.6.0, so the notice is fetched but not shown.
        server.enqueue(MockResponse().setBody("""{"id":"i2","message":"Old","max_version":"0.5.0"}"""))
        val updated = center()
        updated.checkAt(6)
        assertEquals(2, server.requestCount)
        assertNull(updated.notice.value)
    }
}
