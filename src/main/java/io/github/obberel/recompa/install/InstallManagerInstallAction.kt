package io.github.obberel.recompa.install

import io.github.obberel.recompa.core.catalog.Fork
import io.github.obberel.recompa.core.catalog.Port
import io.github.obberel.recompa.core.catalog.Release
import io.github.obberel.recompa.core.install.ApkCheck
import io.github.obberel.recompa.core.install.ApkCheckResult
import io.github.obberel.recompa.core.net.DownloadHosts

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal class InstallManagerInstallAction(
    private val previous: Job?,
    private val release: Release,
    private val manager: InstallManager,
    private val dir: File,
    private val port: Port,
    private val trusted: Boolean,
    private val fork: Fork,
    private val job: () -> Job,
    private val request: InstallManager.InstallRequest,
    private val held: Boolean,
) {
    suspend fun run() {
        // Runs in every exit path via finally. Both removals use the two-argument form, so entries
        // already replaced by a newer install of the same port are left in place.
        val cleanup: () -> Unit = {
            manager.jobs.remove(port.id, job())
            if (manager.phaseOf(port.id) !is InstallPhase.Paused) {
                // A paused install keeps its request, so it can still be found after this job
                // ends.
                manager.requests.remove(port.id, request)
            }
        }
        try {
            // Waits for the earlier job for this port to end first, so two runs never download to
            // or extract into the same files at once.
            previous?.join()
            // Pick the download target: a ZIP bundle is saved as the
            // archive and unpacked to the apk file afterwards; a plain
            // APK is downloaded straight to the apk file.
            val entry = release.asset.entry
            val apkFile = manager.apkFile(dir, port.id)
            val download = if (entry != null) manager.zipFile(dir, port.id) else apkFile
            val file = manager.download(port.id, release.asset, download)
            // Counts downloads of this app's own update, only for its fork's current release. A
            // cancelled download throws above, so only a completed one counts.
            if (port.id == "recompa" && release.tag == fork.release?.tag) manager.countUpdateDownload()
            // When this returns false, nothing is checked or installed. The cleanup still runs.
            if (manager.startVerifying(port.id)) {
                // The archive's digest, the extracted entry's digest and the APK's package info.
                val verified =
                    withContext(Dispatchers.IO) { manager.inspectArchive(file, entry, apkFile, trusted, release) }
                val (sha256, sha1, info) = verified
                // Trusted sources skip the catalog hash comparison; all
                // others must match the hash the catalog declares.
                val declared = release.asset.sha256
                val hashVerdict =
                    if (trusted || declared != null && declared.equals(sha256, ignoreCase = true)) {
                        ApkCheckResult.Ok
                    } else if (declared == null) {
                        ApkCheckResult.HashUnavailable
                    } else {
                        ApkCheckResult.HashMismatch(declared, sha256)
                    }
                if (hashVerdict !is ApkCheckResult.Ok) {
                    manager.fail(port.id, InstallError.Check(hashVerdict), apkFile)
                    return
                }
                if (info == null) {
                    // Trusted or not: without parsed package info there
                    // is no package name to carry into the rest of the flow.
                    manager.fail(
                        port.id,
                        InstallError.InvalidApk,
                        apkFile,
                    )
                    return
                }
                val installedInfo =
                    packageInfoOrNull(manager.context.packageManager, info.packageName)
                // Null when no package of that name is installed. The check then has nothing to
                // compare against.
                val installed = installedInfo?.toInstalledPackage()
                // Checks the APK against the release asset, the fork and
                // any package already installed under the same name.
                val verdict =
                    ApkCheck.check(
                        release.asset,
                        sha256,
                        fork,
                        info.packageName,
                        info.signerSha256(),
                        installed,
                        sha1,
                        trusted,
                    )
                // Runs even for trusted sources; only the catalog hash rule above is skipped for
                // them.
                if (verdict != ApkCheckResult.Ok) {
                    manager.fail(port.id, InstallError.Check(verdict), apkFile)
                    return
                }
                // Only a strictly lower version code is refused. An equal version code passes, so
                // the same build can be reinstalled.
                if (installedInfo != null &&
                    info.versionCodeCompat < installedInfo.versionCodeCompat
                ) {
                    manager.fail(port.id, InstallError.Downgrade, apkFile)
                    return
                }
                manager.setPhase(port.id, InstallPhase.Installing)
                // Recorded only now, once every check above has passed,
                // and under the lock that guards `pending`.
                synchronized(manager.pending) {
                    manager.pending[port.id] =
                        InstallRecord(
                            info.packageName,
                            release.tag,
                            fork.repo,
                            held,
                        )
                }
                // Pending is already set before this runs, so the record is in place before the
                // install call.
                withContext(Dispatchers.IO) { manager.commitInstall(port, info, apkFile) }
            }
        } catch (e: CancellationException) {
            // Cancellation propagates; the cleanup below still runs.
            throw e
        } catch (e: IOException) {
            // An IOException while paused is taken as part of the pause, so the Paused phase is
            // not overwritten with Failed.
            if (manager.phaseOf(port.id) !is InstallPhase.Paused) {
                // Failures from GitHub-hosted assets get their own error, kept apart from general
                // network errors.
                val github = DownloadHosts.isGitHub(release.asset.url)
                manager.setPhase(
                    port.id,
                    InstallPhase.Failed(if (github) InstallError.GitHub else InstallError.Network),
                )
            }
        } catch (e: Exception) {
            // Unlike the IOException branch, this marks the install Failed even when it is paused.
            manager.setPhase(port.id, InstallPhase.Failed(InstallError.Other(e.message)))
        } finally {
            cleanup()
        }
    }
}
