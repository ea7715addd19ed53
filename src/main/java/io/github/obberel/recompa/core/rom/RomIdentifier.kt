package io.github.obberel.recompa.core.rom

import io.github.obberel.recompa.core.catalog.Asset
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * Turns whatever the user supplied (a `.zip`, a headered dump, a byteswapped `.n64`) into the file
 * the asset's `accepted` entry describes.
 *
 * Steps:
 *  1. copy the streamed input to a work file,
 *  2. if ZIP, extract the largest non-hidden entry,
 *  3. if enabled, strip a 512-byte copier header (`size % 1024 == 512`),
 *  4. sniff the byte order,
 *  5. if the order's extension is in `convertFrom`, re-encode to big-endian,
 *  6. pick the delivery filename, SHA1 the result and check `accepted`.
 *
 * Every intermediate file in [workDir] for the asset is removed afterwards; only the prepared file
 * is kept.
 */
object RomIdentifier {

    private const val COPIER_HEADER = 512

    /** First four bytes of a ZIP local file header / end of central directory ("PK\u0003\u0004", "PK\u0005\u0006"). */
    private val ZIP_MAGICS = listOf(
        byteArrayOf(0x50, 0x4B, 0x03, 0x04),
        byteArrayOf(0x50, 0x4B, 0x05, 0x06),
    )

    fun identify(
        asset: Asset,
        input: InputStream,
        originalName: String,
        workDir: File,
    ): RomMatch {
        workDir.mkdirs()
        val source = File(workDir, "${asset.id}.source")
        val prepared = File(workDir, "${asset.id}.prepared")
        // The finally block runs on every early return and exception, removing every "<id>." file
        // except the prepared one.
        try {
            // The caller's stream is left open; only the work file is closed here.
            source.outputStream().use { input.copyTo(it) }
            var sourceName = originalName.substringAfterLast('/')

            var current = source

            // 1. Unwrap a ZIP packaging, if the user handed us one.
            if (ZIP_MAGICS.any { magic -> current.header().startsWithBytes(magic) }) {
                if (!asset.zipOk) return RomMatch.BadArchive
                val unzipped = File(workDir, "${asset.id}.unzipped")
                sourceName = extractLargestEntry(current, unzipped)
                    ?: return RomMatch.BadArchive
                current = unzipped
            }

            // 2. A 512-byte copier header inflates the dump by exactly that much.
            if (asset.stripCopierHeader && current.length() % 1024 == COPIER_HEADER.toLong()) {
                // For example, an 8 MiB dump plus header is 8389120 bytes, and 8389120 % 1024 ==
                // 512.
                val stripped = File(workDir, "${asset.id}.unheadered")
                current.inputStream().use { input ->
                    var remaining = COPIER_HEADER.toLong()
                    // skip may move fewer bytes than asked, so loop until all 512 are gone; a zero
                    // or negative skip throws rather than spinning forever.
                    while (remaining > 0) {
                        val skipped = input.skip(remaining)
                        if (skipped <= 0) throw EOFException()
                        remaining -= skipped
                    }
                    stripped.outputStream().use(input::copyTo)
                }
                // The source is left for the finally sweep; only the replaced intermediate is
                // deleted here.
                if (current != source) current.delete()
                current = stripped
            }

            // 3. Re-encode to big-endian if the detected order is one the asset converts from.
            val order = N64Rom.detect(current.header())
            var convertedFrom: N64ByteOrder? = null
            if (order != null && order != N64ByteOrder.BIG_ENDIAN && asset.convertFrom.contains(order.extension)) {
                val converted = File(workDir, "${asset.id}.z64")
                current.inputStream().use { input ->
                    converted.outputStream().use { N64Rom.copyAsBigEndian(input, it, order) }
                }
                if (current != source) current.delete()
                current = converted
                convertedFrom = order
            }

            // Any recognised byte order gets a .z64 name even when no conversion ran, so
            // "game.v64" becomes "game.z64" and a dotless "game" also becomes "game.z64".
            val deliveryName = asset.delivery.filename
                ?: if (order != null) "${sourceName.substringBeforeLast('.')}.z64" else sourceName

            // 4. SHA1 of the prepared bytes.
            val sha1 = sha1Hex(current)

            // 5. Nothing to compare against, so hand back the bytes for the user to judge.
            if (asset.accepted.isEmpty()) {
                // Moving to the prepared name is what lets the file survive the finally sweep.
                return RomMatch.Unverifiable(sha1, moveTo(current, prepared), deliveryName)
            }

            // 6. A mismatch is a known file at the wrong revision.
            val match = asset.accepted.firstOrNull { it.sha1.equals(sha1, ignoreCase = true) }
                ?: return RomMatch.WrongVersion(sha1)

            return RomMatch.Accepted(
                match,
                moveTo(current, prepared),
                deliveryName,
                convertedFrom,
            )
        } finally {
            // Keep only the prepared file; the intermediates are useless on every path.
            workDir.listFiles()
                ?.filter { it.name.startsWith("${asset.id}.") && it != prepared }
                ?.forEach(File::delete)
        }
    }

    // --- hashing --------------------------------------------------------------------------------

    /** Lowercase hex SHA1 of [bytes]. */
    fun sha1Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(bytes).hex()

    /** Lowercase hex SHA1 of [file], streamed in 64 KiB chunks. */
    fun sha1Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-1")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().hex()
    }

    /**
     * Negative bytes still format as two digits, so -1 becomes "ff" and the hash is always 40
     * characters.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    // --- internals ------------------------------------------------------------------------------

    private fun File.header(): ByteArray = inputStream().use { it.readNBytes(4) }

    /**
     * Files shorter than four bytes give a short header, and the size check keeps copyOfRange in
     * range.
     */
    private fun ByteArray.startsWithBytes(prefix: ByteArray): Boolean =
        size >= prefix.size && copyOfRange(0, prefix.size).contentEquals(prefix)

    /**
     * Extracts the largest regular, non-hidden entry to [target] and returns its base name, or
     * null if the archive has no such entry.
     */
    private fun extractLargestEntry(zip: File, target: File): String? {
        // An archive holding only the end-of-central-directory magic has no entries, so this
        // returns null and the caller reports BadArchive.
        ZipFile(zip).use { archive ->
            val entry = archive.entries().toList()
                .filter { !it.isDirectory && !it.name.substringAfterLast('/').startsWith(".") }
                .maxByOrNull { it.size }
                ?: return null
            // Of several entries with equal size, maxByOrNull keeps the first.
            archive.getInputStream(entry).use { input -> target.outputStream().use(input::copyTo) }
            return entry.name.substringAfterLast('/')
        }
    }

    /** Moves [file] to [target]; falls back to copy+delete when renaming fails. */
    private fun moveTo(file: File, target: File): File {
        if (file == target) return target
        // The old target is removed first because renameTo can fail when the target already
        // exists.
        target.delete()
        // Renaming can fail across filesystems, so fall back to copying.
        if (!file.renameTo(target)) {
            file.copyTo(target, overwrite = true)
            file.delete()
        }
        return target
    }
}
