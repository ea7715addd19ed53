/*
 * Downloads a source into target, resuming from a partial file when DownloadResume allows it, and
 * keeps the source URL in a ledger file that is removed after success.
 */
package io.github.obberel.recompa.install

import io.github.obberel.recompa.core.install.DownloadResume
import java.io.File
import java.io.IOException

internal suspend fun InstallManager.downloadTarget(
    target: File,
    source: String,
    portId: String,
): File {
    target.parentFile?.mkdirs()
    val sourceLedger = sourceFile(target)
    val recorded = sourceLedger.takeIf(File::exists)?.readText()
    val offset = DownloadResume.offset(
        if (target.exists()) target.length() else 0L,
        recorded,
        source,
    )
    // The ledger records the URL only on a fresh start, so later resumes can be checked against
    // it.
    if (offset == 0L) sourceLedger.writeText(source)
    // a failed resumed fetch is retried once from the start
    val done = fetch(portId, source, target, offset) ||
        (offset > 0 && fetch(portId, source, target, 0L))
    if (!done) throw IOException("Unexpected answer to the download")
    sourceLedger.delete()
    return target
}
