/*
 * Checks that CatalogRepository.load tries each catalog URL in order and falls back to the cache
 * file only when every server fails with an IOException. It also checks that a body which does not
 * parse fails the load instead of being cached, and that with no cache the IOException reaches the
 * caller.
 */
package io.github.obberel.recompa.data

import io.github.obberel.recompa.TlsServer
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogRepositoryTest {
    @get:Rule val tmp = TemporaryFolder()
    private val down = TlsServer.start()
    private val up = TlsServer.start()

    @After fun stop() { down.shutdown(); up.shutdown() }

    /**
     * The smallest catalog the parser accepts: a schema version, a generation stamp and no ports.
     */
    private val catalog = """{"schema_version":1,"generated_at":"2026-01-01","ports":[]}"""

    @Test fun fallsBackToTheNextServerThenToTheCacheWhenAllFail() = runBlocking<Unit> {
        // The cache file starts out missing; the first network load writes it, which the CACHE
        // result further down relies on.
        val cache = File(tmp.root, "catalog.json")
        down.enqueue(MockResponse().setResponseCode(503))
        up.enqueue(MockResponse().setBody(catalog))
        val repo = CatalogRepository(listOf(down.url("/index.json").toString(), up.url("/index.json").toString()), cache)
        // The 503 from the first server is skipped and the second one's catalog is used.
        assertEquals(CatalogSource.NETWORK, repo.load().source)

        down.enqueue(MockResponse().setResponseCode(500))
        up.enqueue(MockResponse().setBody("{broken"))
        // A download that doesn't parse is not cached and is no IOException: it fails the load.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.load() } }
        // Both servers fail, so the catalog from the first load comes back from the cache.
        down.enqueue(MockResponse().setResponseCode(500))
        up.enqueue(MockResponse().setResponseCode(500))
        assertEquals(CatalogSource.CACHE, repo.load().source)

        // With the cache gone and every server failing, load throws an IOException.
        cache.delete()
        down.enqueue(MockResponse().setResponseCode(500))
        up.enqueue(MockResponse().setResponseCode(500))
        assertThrows(IOException::class.java) { runBlocking { repo.load() } }
    }
}
