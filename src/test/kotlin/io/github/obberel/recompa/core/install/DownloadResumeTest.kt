/*
 * Tests DownloadResume: from how many bytes a partial download may continue, the Range header it
 * sends, and whether the server's response lets the body be written at that offset.
 */
package io.github.obberel.recompa.core.install

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DownloadResumeTest {
    @Test fun aPartialFileIsResumedOnlyForTheSameUrl() {
        // The partial size is kept only when the saved URL equals the current one. A different or
        // missing URL, or an empty file, means starting from 0.
        assertEquals(500L, DownloadResume.offset(500, "https://a", "https://a"))
        assertEquals(0L, DownloadResume.offset(500, "https://b", "https://a"))
        assertEquals(0L, DownloadResume.offset(500, null, "https://a"))
        assertEquals(0L, DownloadResume.offset(0, "https://a", "https://a"))
        // An open-ended range from the offset. No header is sent at offset 0.
        assertEquals("bytes=500-", DownloadResume.rangeHeader(500))
        assertNull(DownloadResume.rangeHeader(0))
    }

    @Test fun onlyAByteSafeResponseGivesAStart() {
        // 200 always means writing from 0. A 206 is accepted only when its Content-Range starts
        // exactly at the offset; leading space is tolerated.
        assertEquals(0L, DownloadResume.bodyStart(200, null, 0))
        assertEquals(0L, DownloadResume.bodyStart(206, "bytes 0-9/10", 0))
        assertNull(DownloadResume.bodyStart(206, "bytes 5-9/10", 0))
        // A server that ignores Range restarts the file.
        assertEquals(0L, DownloadResume.bodyStart(200, null, 1000))
        assertEquals(1000L, DownloadResume.bodyStart(206, " bytes 1000-1999/5000", 1000))
        // A range starting one byte early, a 206 with no Content-Range, 416 and 404 all give null:
        // the body cannot be placed safely.
        assertNull(DownloadResume.bodyStart(206, "bytes 999-1999/5000", 1000))
        assertNull(DownloadResume.bodyStart(206, null, 1000))
        assertNull(DownloadResume.bodyStart(416, "bytes */5000", 1000))
        assertNull(DownloadResume.bodyStart(404, null, 0))
    }
}
