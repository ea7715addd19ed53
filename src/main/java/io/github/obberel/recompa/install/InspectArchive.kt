/*
 * Hashes the downloaded archive and extracts the named entry into apk only after verification,
 * then reads package info from apk if it exists. It returns the archive digest, the extracted
 * digest or null, and the info or null.
 */
package io.github.obberel.recompa.install

import android.content.pm.PackageInfo
import io.github.obberel.recompa.core.catalog.ArchiveEntry
import io.github.obberel.recompa.core.catalog.Release
import io.github.obberel.recompa.core.install.Sha256
import io.github.obberel.recompa.core.install.ZipEntries
import java.io.File

internal fun InstallManager.inspectArchive(
    downloaded: File,
    entry: ArchiveEntry?,
    apk: File,
    trusted: Boolean,
    release: Release,
): Triple<String, String?, PackageInfo?> {
    val archiveDigest = downloaded.inputStream().use(Sha256::hex)
    var extracted: String? = null
    if (entry != null) {
        apk.delete()
        // Extraction is skipped unless the archive is trusted or its digest matches
        // release.asset.sha256, ignoring case.
        val verified = (trusted || archiveDigest.equals(release.asset.sha256, ignoreCase = true)) &&
            ZipEntries.extract(downloaded, entry.path, apk)
        downloaded.delete()
        if (verified) {
            extracted = apk.inputStream().use(Sha256::hex)
        }
    }
    val info = if (apk.exists()) context.packageManager.archiveInfo(apk.absolutePath) else null
    return Triple(archiveDigest, extracted, info)
}
