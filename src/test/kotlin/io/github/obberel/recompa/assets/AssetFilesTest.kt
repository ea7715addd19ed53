/*
 * Runs under Robolectric with RecompaApplication as the app. It checks AssetFiles end to end on
 * one ROM: a zip holding a byte-swapped image goes through prepare, which must unpack it, convert
 * it and match it against the asset's accepted hash. shareIntent must then hand the converted file
 * to a given game package through the app's FileProvider. The lambda given to AssetFiles is how it
 * finds the storage directory for each port.
 */
package io.github.obberel.recompa.assets

import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import io.github.obberel.recompa.RecompaApplication
import io.github.obberel.recompa.core.catalog.AcceptedFile
import io.github.obberel.recompa.core.catalog.Asset
import io.github.obberel.recompa.core.catalog.Delivery
import io.github.obberel.recompa.core.catalog.DeliveryMode
import io.github.obberel.recompa.core.catalog.Fork
import io.github.obberel.recompa.core.catalog.Port
import io.github.obberel.recompa.core.catalog.Requirements
import io.github.obberel.recompa.core.rom.N64ByteOrder
import io.github.obberel.recompa.core.rom.RomIdentifier
import io.github.obberel.recompa.core.rom.RomMatch
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = RecompaApplication::class)
class AssetFilesTest {
    private val app: RecompaApplication = ApplicationProvider.getApplicationContext()
    /**
     * Each port's base directory comes from the storage choice saved in prefs under that port's
     * id, resolved through app.storage.
     */
    private val files = AssetFiles(app) { app.storage.baseDir(app.prefs.storageFor(it.id)) }

    @Test fun aZippedByteSwappedRomIsPreparedAndSharedWithTheGame() = runBlocking {
        // 4 header bytes plus 4092 patterned filler bytes, 4096 in total; these are the bytes the
        // prepared file must end up with.
        val z64 = byteArrayOf(0x80.toByte(), 0x37, 0x12, 0x40) + ByteArray(4092) { (it % 97).toByte() }
        // Swaps every pair of bytes, since index i reads z64[i xor 1]: position 0 takes byte 1 and
        // position 1 takes byte 0, so the file starts 0x37 0x80 0x40 0x12.
        val v64 = ByteArray(z64.size) { z64[it xor 1] }
        val zip = File(app.cacheDir, "picked.zip")
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("game.v64")); it.write(v64) }
        // The only accepted file is the SHA-1 of the z64 bytes, so the zipped v64 can match only
        // after prepare converts it.
        val asset = Asset("rom", "ROM", listOf(AcceptedFile(RomIdentifier.sha1Hex(z64))), listOf("v64"), delivery = Delivery(DeliveryMode.INTENT))
        val port = Port(id = "sm64", name = "sm64", game = "sm64", originalPlatform = "n64", type = "port",
            forks = listOf(Fork(repo = "o/r", assetPattern = "*.apk")), requirements = Requirements(listOf("arm64-v8a"), 26))

        // The cast makes the test fail if prepare returns any RomMatch other than Accepted.
        val match = files.prepare(port, asset, Uri.fromFile(zip)) as RomMatch.Accepted
        assertEquals(N64ByteOrder.BYTE_SWAPPED, match.convertedFrom)
        // The converted file takes the z64 extension in place of the entry's v64 name.
        assertEquals("game.z64", match.fileName)
        assertArrayEquals(z64, match.file.readBytes())

        // The returned intent is aimed at the given game package and carries the file as
        // EXTRA_STREAM.
        val share = files.shareIntent(port, match.file, match.fileName, "com.example.sm64")
        assertEquals("com.example.sm64", share.`package`)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        // Registers a FileProvider under the uri's authority, with uri grants allowed, so that the
        // content resolver below can open the shared uri.
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(ProviderInfo().apply { authority = uri.authority; grantUriPermissions = true })
        assertArrayEquals(z64, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        // The uri's last path segment keeps the prepared file name.
        assertEquals("game.z64", uri.lastPathSegment)
    }
}
