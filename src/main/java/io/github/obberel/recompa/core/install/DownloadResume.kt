package io.github.obberel.recompa.core.install

/**
 * Pure HTTP-status → resume-offset decision for a download that may have been interrupted.
 *
 * A partial file is reused only when it was saved for the same URL.
 */
object DownloadResume {
    /**
     * A saved URL that differs or is null restarts at zero, even when partial bytes exist.
     */
    fun offset(partialLength: Long, savedUrl: String?, url: String): Long =
        if (partialLength > 0 && savedUrl == url) partialLength else 0

    /** Range header asking for everything from [offset] onward, or null when starting fresh. */
    fun rangeHeader(offset: Long): String? = if (offset > 0) "bytes=$offset-" else null

    /** The proven offset to append from, or null when this response is not byte-safe to consume. */
    fun bodyStart(status: Int, contentRange: String?, offset: Long): Long? = when (offset) {
        0L -> when (status) {
            200 -> 0
            206 -> 0L.takeIf { rangeStart(contentRange) == 0L }
            else -> null
        }
        else -> when (status) {
            // The server ignored Range and sent the whole file: start over from the beginning.
            200 -> 0
            // A 206 must start exactly at the requested offset. For offset 1000, Content-Range
            // "bytes 1000-1999/5000" passes.
            206 -> offset.takeIf { rangeStart(contentRange) == offset }
            else -> null
        }
    }

    private fun rangeStart(contentRange: String?): Long? =
        contentRange?.trim()?.removePrefix("bytes")?.trim()?.substringBefore('-')?.toLongOrNull()
}
