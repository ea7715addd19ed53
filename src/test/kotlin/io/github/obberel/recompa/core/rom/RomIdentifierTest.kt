/*
 * Checks that RomIdentifier recognises an N64 dump in any of the three byte orders, converts it to
 * big-endian, hashes it and matches it against an asset's accepted SHA-1 list. The helpers build
 * one big-endian image, derive the two swapped orders from it and wrap bytes into zips. They then
 * call identify with the temporary folder as the work directory, so each test can also check which
 * file the identifier leaves there. Every outcome is a RomMatch: Accepted, WrongVersion,
 * BadArchive or Unverifiable.
 */
package io.github.obberel.recompa.core.rom

import io.github.obberel.recompa.core.catalog.AcceptedFile
import io.github.obberel.recompa.core.catalog.Asset
import io.github.obberel.recompa.core.catalog.Delivery
import io.github.obberel.recompa.core.catalog.DeliveryMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class RomIdentifierTest {
    @get:Rule val tmp = TemporaryFolder()

    /** A big-endian N64 image: the header magic, then counting bytes. */
    private val z64 = byteArrayOf(0x80.toByte(), 0x37, 0x12, 0x40) + ByteArray(2044) { it.toByte() }
    /**
     * Reverses each chunk of word bytes. With word 2 the header bytes 80 37 12 40 become 37 80 40
     * 12, and with word 4 they become 40 12 37 80. The image is 2048 bytes, a multiple of 4, so no
     * chunk is partial.
     */
    private fun swapped(rom: ByteArray, word: Int) = rom.toList().chunked(word).flatMap { it.reversed() }.toByteArray()
    private val v64 = swapped(z64, 2)
    private val n64 = swapped(z64, 4)
    /**
     * The hash is taken from the big-endian image, so the v64 and n64 dumps can only match after
     * they are converted.
     */
    private val sha = RomIdentifier.sha1Hex(z64)

    /**
     * By default the asset accepts only sha, converts both swapped orders, allows zips and keeps
     * any copier header.
     */
    private fun asset(accepted: List<String> = listOf(sha), convertFrom: List<String> = listOf("v64", "n64"),
        zipOk: Boolean = true, strip: Boolean = false, filename: String? = null) =
        Asset(id = "rom", label = "ROM", accepted = accepted.map { AcceptedFile(it.uppercase()) }, convertFrom = convertFrom,
            zipOk = zipOk, stripCopierHeader = strip, delivery = Delivery(DeliveryMode.SHARED_FOLDER, filename = filename))

    /**
     * The default name has a directory part and a .v64 extension; the tests expect both to be
     * replaced, which gives game.z64.
     */
    private fun identify(bytes: ByteArray, name: String = "dl/game.v64", asset: Asset = asset()) =
        RomIdentifier.identify(asset, ByteArrayInputStream(bytes), name, tmp.root)

    /**
     * Writes the pairs as entries in the given order; a call with no pairs gives an archive with
     * no entries.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>) = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip -> entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data) } }
    }.toByteArray()

    @Test fun byteOrdersAreDetectedAndConvertedToBigEndian() {
        assertEquals(N64ByteOrder.BIG_ENDIAN, N64Rom.detect(z64))
        assertEquals(N64ByteOrder.BYTE_SWAPPED, N64Rom.detect(v64))
        assertEquals(N64ByteOrder.LITTLE_ENDIAN, N64Rom.detect(n64))
        // Three bytes cannot hold the four-byte magic, so detect returns null.
        assertNull(N64Rom.detect(byteArrayOf(0x80.toByte(), 0x37, 0x12)))
        assertArrayEquals(z64, N64Rom.toBigEndian(v64, N64ByteOrder.BYTE_SWAPPED))
        assertArrayEquals(z64, N64Rom.toBigEndian(n64, N64ByteOrder.LITTLE_ENDIAN))
        // 70,000 is a multiple of 4 (17,500 words), so the four-byte swap covers the whole input,
        // and copyAsBigEndian returns the count of bytes it wrote.
        val big = ByteArray(70_000) { (it * 7).toByte() }
        val out = ByteArrayOutputStream()
        assertEquals(70_000L, N64Rom.copyAsBigEndian(ByteArrayInputStream(swapped(big, 4)), out, N64ByteOrder.LITTLE_ENDIAN))
        assertArrayEquals(big, out.toByteArray())
        // Six bytes are rejected with IllegalArgumentException, even for the two-byte order.
        assertThrows(IllegalArgumentException::class.java) { N64Rom.copyAsBigEndian(ByteArrayInputStream(ByteArray(6)), out, N64ByteOrder.BYTE_SWAPPED) }
    }

    @Test fun convertedAndHeaderedDumpsAreAcceptedAndOnlyThePreparedFileStays() {
        // For each order the result is named game.z64 and holds the big-endian bytes.
        // convertedFrom is null for big-endian input and the detected order otherwise. Only
        // rom.prepared stays in the work folder.
        for (bytes in listOf(z64, v64, n64)) {
            val match = identify(bytes) as RomMatch.Accepted
            assertEquals("game.z64", match.fileName)
            assertEquals(N64Rom.detect(bytes).takeIf { it != N64ByteOrder.BIG_ENDIAN }, match.convertedFrom)
            assertArrayEquals(z64, match.file.readBytes())
            assertEquals(listOf("rom.prepared"), tmp.root.list()!!.toList())
        }
        // The 512 zero bytes in front hide the magic, so the hash of the whole headered file is
        // reported as WrongVersion.
        val headered = ByteArray(512) + v64
        assertEquals(RomMatch.WrongVersion(RomIdentifier.sha1Hex(headered)), identify(headered))
        assertEquals(listOf("rom.prepared"), tmp.root.list()!!.toList())
        // With stripCopierHeader the prefix is dropped and the v64 body is converted and matched;
        // the delivery filename replaces the derived name.
        val stripped = identify(headered, asset = asset(strip = true, filename = "baserom.z64")) as RomMatch.Accepted
        assertEquals("baserom.z64", stripped.fileName)
        // A byte order not listed in convertFrom is left as it is.
        assertEquals(RomMatch.WrongVersion(RomIdentifier.sha1Hex(v64)), identify(v64, asset = asset(convertFrom = emptyList())))
    }

    /**
     * The __MACOSX entry is the largest but is skipped, and readme.txt is smaller, so the n64
     * entry wins. Its folder is dropped and its extension becomes .z64.
     */
    @Test fun zipsUnwrapToTheLargestVisibleEntry() {
        val archive = zip("__MACOSX/.big" to ByteArray(9000), "readme.txt" to ByteArray(10), "roms/Game (U).n64" to n64)
        val match = identify(archive, "download.zip") as RomMatch.Accepted
        assertEquals("Game (U).z64", match.fileName)
        // With zipOk false, any zip is a BadArchive. The next two lines show that an archive
        // holding only a hidden entry, or no entry at all, is also a BadArchive.
        assertEquals(RomMatch.BadArchive, identify(archive, asset = asset(zipOk = false)))
        assertEquals(RomMatch.BadArchive, identify(zip(".hidden" to z64)))
        assertEquals(RomMatch.BadArchive, identify(zip()))
    }

    /**
     * With no accepted hashes, the raw bytes come back as Unverifiable with their SHA-1, the given
     * name and the prepared file. With the default asset, the same bytes are WrongVersion.
     */
    @Test fun aFileIsUnverifiableWithoutAcceptedHashes() {
        val text = "not a rom".toByteArray()
        val match = identify(text, "notes.bin", asset(accepted = emptyList())) as RomMatch.Unverifiable
        assertEquals(RomIdentifier.sha1Hex(text), match.sha1)
        assertEquals("notes.bin", match.fileName)
        assertEquals(File(tmp.root, "rom.prepared"), match.file)
        assertEquals(RomMatch.WrongVersion(RomIdentifier.sha1Hex(text)), identify(text))
    }
}
