/*
 * Identifies a ROM image's byte order from its header and rewrites the data big-endian, either as
 * one array or streamed in chunks through toBigEndian.
 */
package io.github.obberel.recompa.core.rom

import java.io.InputStream
import java.io.OutputStream

object N64Rom {
    /**
     * The three signatures hold the same four bytes, each in a different order.
     */
    private val Z64_MAGIC = byteArrayOf(0x80.toByte(), 0x37.toByte(), 0x12.toByte(), 0x40.toByte())
    private val V64_MAGIC = byteArrayOf(0x37.toByte(), 0x80.toByte(), 0x40.toByte(), 0x12.toByte())
    private val N64_MAGIC = byteArrayOf(0x40.toByte(), 0x12.toByte(), 0x37.toByte(), 0x80.toByte())

    fun detect(header: ByteArray): N64ByteOrder? {
        // Fewer than four bytes, or no matching signature, yields null.
        if (header.size < 4) return null
        val magic = header.copyOfRange(0, 4)
        return when {
            magic.contentEquals(Z64_MAGIC) -> N64ByteOrder.BIG_ENDIAN
            magic.contentEquals(V64_MAGIC) -> N64ByteOrder.BYTE_SWAPPED
            magic.contentEquals(N64_MAGIC) -> N64ByteOrder.LITTLE_ENDIAN
            else -> null
        }
    }

    fun toBigEndian(rom: ByteArray, order: N64ByteOrder): ByteArray {
        require(rom.size % 4 == 0) { "N64 ROM size must be a multiple of 4 bytes" }
        // Swaps read from the untouched rom, so the caller's array is never modified.
        val result = rom.copyOf()
        when (order) {
            N64ByteOrder.BIG_ENDIAN -> Unit
            // Swaps each byte pair, e.g. 37 80 40 12 becomes 80 37 12 40.
            N64ByteOrder.BYTE_SWAPPED -> {
                for (i in result.indices step 2) {
                    result[i] = rom[i + 1]
                    result[i + 1] = rom[i]
                }
            }
            // Reverses each four-byte word, e.g. 40 12 37 80 becomes 80 37 12 40.
            N64ByteOrder.LITTLE_ENDIAN -> {
                for (i in result.indices step 4) {
                    result[i] = rom[i + 3]
                    result[i + 1] = rom[i + 2]
                    result[i + 2] = rom[i + 1]
                    result[i + 3] = rom[i]
                }
            }
        }
        return result
    }

    fun copyAsBigEndian(
        input: InputStream,
        output: OutputStream,
        order: N64ByteOrder,
    ): Long {
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            // readNBytes fills the buffer unless the stream ends, so only the last chunk can be
            // short.
            val read = input.readNBytes(buffer, 0, buffer.size)
            if (read == 0) break
            // A failure here throws after earlier chunks were already written.
            require(read % 4 == 0) { "N64 ROM size must be a multiple of 4 bytes" }
            // Trimming keeps stale bytes from the previous chunk out of the conversion.
            val chunk = if (read == buffer.size) buffer else buffer.copyOf(read)
            output.write(toBigEndian(chunk, order))
            total += read
        }
        return total
    }
}
