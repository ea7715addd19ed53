package io.github.obberel.recompa.core.install

import java.io.InputStream
import java.security.MessageDigest

/** Streaming SHA-256 → lowercase hex. */
object Sha256 {
    /** SHA-256 (lowercase hex) of [bytes] held in memory. */
    fun hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

    /** SHA-256 (lowercase hex) of [input]. Does not close [input]. */
    fun hex(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        return digest.digest().toHex()
    }

    /**
     * "%02x" pads each byte, and negative bytes print as two digits (-1 → "ff"), so the result is
     * always 64 characters.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
