package io.github.obberel.recompa.install

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import io.github.obberel.recompa.core.catalog.Fork
import io.github.obberel.recompa.core.catalog.Port
import io.github.obberel.recompa.core.catalog.Release
import io.github.obberel.recompa.core.catalog.ReleaseAsset
import io.github.obberel.recompa.core.install.DownloadResume
import io.github.obberel.recompa.core.install.InstalledRelease
import io.github.obberel.recompa.core.install.PortStatus
import io.github.obberel.recompa.core.install.PortStatusResolver
import io.github.obberel.recompa.core.install.Sha256
import io.github.obberel.recompa.core.net.Servers
import io.github.obberel.recompa.data.DownloadStorage
import io.github.obberel.recompa.data.Http
import io.github.obberel.recompa.data.NightlyToken
import io.github.obberel.recompa.data.StorageChoice
import io.github.obberel.recompa.data.UserPrefs
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Call
import okhttp3.Request

// Downloads release assets, tracks each port's install phase and hands the APK to the PackageInstaller.
class InstallManager(
    internal val context: Context,
    private val storage: DownloadStorage,
    private val storageFor: (portId: String) -> StorageChoice,
) {
    /**
     * SupervisorJob keeps one failed install from cancelling the other ports' jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val records = InstallRecords(context)

    // Everything needed to restart or finish an install, including the download dir chosen when it started.
    internal data class InstallRequest(
        val port: Port,
        val fork: Fork,
        val release: Release,
        val trusted: Boolean = false,
        // Frozen at start so a paused download resumes where its partial file lives.
        val dir: File,
    )

    internal val client = Http.client

    // Records of installs committed to the system and waiting for its result.
    internal val pending = mutableMapOf<String, InstallRecord>()
    private val labels = ConcurrentHashMap<String, String>()
    internal val requests = ConcurrentHashMap<String, InstallRequest>()
    private val lastRequests = ConcurrentHashMap<String, InstallRequest>()
    private val reinstalls = ConcurrentHashMap<String, InstallRequest>()

    internal val jobs = ConcurrentHashMap<String, Job>()
    private val calls = ConcurrentHashMap<String, Call>()

    private val _phases = MutableStateFlow<Map<String, InstallPhase>>(emptyMap())
    val phases: StateFlow<Map<String, InstallPhase>> = _phases.asStateFlow()

    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()

    // True while an "update all" batch runs; a second request meanwhile is ignored.
    internal val _updatingAll = MutableStateFlow(false)
    val updatingAll: StateFlow<Boolean> = _updatingAll.asStateFlow()

    fun refresh() {
        // Observers re-read statuses when this counter changes, because records and installed
        // packages are not flows.
        _revision.update { it + 1 }
    }

    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    // Settings screen where the user lets this app install packages.
    fun unknownSourcesSettingsIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    // Record of the fork under the port id or any alias; a legacy record without repo counts for the first version only.
    private fun record(port: Port, fork: Fork): InstallRecord? {
        // The port id is checked first, then each alias. The first record for this fork's repo
        // wins.
        val byTag = (listOf(port.id) + port.aliases).firstNotNullOfOrNull { tag -> records.get(tag, fork.repo) }
        if (byTag != null) {
            return byTag
        }
        val legacy = records.legacy(port.id)
        // A legacy record is only accepted when it has no repo and the fork is the port's first
        // version.
        return if (legacy != null && legacy.repo.isEmpty() && fork == port.versions.firstOrNull()) legacy else null
    }

    private fun forget(port: Port, fork: Fork) {
        for (tag in listOf(port.id) + port.aliases) {
            // Only this fork's record goes; sibling forks keep theirs.
            records.remove(tag, fork.repo)
        }
    }

    // Re-attaches records for fork packages that are installed but unrecorded, when their signer and
    // release can be identified. The package facts already checked are kept in SharedPreferences so an
    // unchanged package is not hashed again.
    suspend fun recoverRecords(ports: List<Port>) {
        withContext(Dispatchers.IO) {
            val pm = context.packageManager
            val recoveryPrefs = context.getSharedPreferences(RECOVERY_PREFS, Context.MODE_PRIVATE)
            var recovered = false
            for (port in ports) {
                // This app and ports in the middle of an install are skipped, so recovery never
                // races a running job.
                if (port.id == SELF_ID || phaseOf(port.id) !in IDLE_PHASES) {
                    continue
                }
                // Packages already recorded for some fork of this port are not probed again.
                val known = mutableSetOf<String>()
                for (fork in port.forks) {
                    val recordedPkg = record(port, fork)?.packageName
                    if (recordedPkg != null) {
                        known.add(recordedPkg)
                    }
                }
                // Several forks of one port may name the same package. The cache means its APK is
                // hashed at most once per port.
                val shaCache = HashMap<String, String?>()
                for (fork in port.forks) {
                    if (record(port, fork) != null) {
                        continue
                    }
                    val pkg = fork.packageName ?: continue
                    if (pkg in known) {
                        continue
                    }
                    val info = packageInfoOrNull(pm, pkg) ?: continue
                    val versionCode = info.versionCodeCompat
                    val lastUpdate = info.lastUpdateTime
                    val releaseTag = fork.release?.tag
                    // If the version code, update time or catalog release tag changes, the package
                    // is probed again.
                    val factsKey = "$versionCode:$lastUpdate:$releaseTag"
                    val prefKey = "${port.id}@${fork.repo}.$pkg"
                    if (recoveryPrefs.getString(prefKey, null) == factsKey) {
                        continue
                    }
                    // Signer check first: it needs no disk read.
                    val signers = info.signerSha256()
                    val requiredSigner = fork.signerSha256
                    if (requiredSigner != null && signers.none { it.equals(requiredSigner, ignoreCase = true) }) {
                        // A signer mismatch is remembered as well, so the same package is not
                        // re-checked until its facts change.
                        recoveryPrefs.edit().putString(prefKey, factsKey).apply()
                        continue
                    }
                    val sha = shaCache.getOrPut(pkg) { info.sourceHash() }
                    val installedRelease = InstalledRelease.find(fork, sha, info.versionName)
                    if (installedRelease != null) {
                        records.put(port.id, InstallRecord(pkg, installedRelease.tag, fork.repo))
                        known.add(pkg)
                        recovered = true
                    }
                    // Stored even when no release matched, so an unidentified package is not
                    // hashed again on the next start.
                    recoveryPrefs
                        .edit()
                        .putString(prefKey, factsKey)
                        .apply()
                }
            }
            if (recovered) {
                refresh()
            }
        }
    }

    /** SHA-256 of the installed base APK, to identify the release. */
    private fun PackageInfo.sourceHash(): String? {
        val source = applicationInfo?.sourceDir ?: return null
        return try {
            File(source).inputStream().use(Sha256::hex)
        } catch (_: IOException) {
            null
        }
    }

    fun packageName(port: Port, fork: Fork): String? {
        // Prefers whichever of the recorded and the catalog package is installed.
        val recorded = record(port, fork)?.packageName
        // Falls back to the recorded, then the catalog name when neither is installed.
        return (listOfNotNull(recorded, fork.packageName)).firstOrNull { isInstalled(it) } ?: recorded ?: fork.packageName
    }

    // Package of the installed fork, else of the recommended one.
    fun packageName(port: Port): String? =
        (installedFork(port) ?: port.recommendedFork)?.let { packageName(port, it) }

    fun status(
        port: Port,
        fork: Fork,
    ): PortStatus {
        val installed = record(port, fork)
        val existing =
            (listOfNotNull(installed?.packageName, fork.packageName))
                .firstOrNull { isInstalled(it) }
        // Drops the record when its package was uninstalled outside the app.
        if (installed != null && !isInstalled(installed.packageName)) {
            forget(port, fork)
        }
        if (existing != null) {
            val info = packageInfoOrNull(context.packageManager, existing)
            val inst = info?.toInstalledPackage()
            if (inst != null) {
                // Another fork of this port whose record claims the same package.
                val otherFork =
                    port.forks.firstOrNull { candidate ->
                        candidate.repo != fork.repo &&
                            record(port, candidate)?.packageName == existing
                    }
                // The recorded tag only counts when the record names the package actually found.
                val linkedTag = installed?.takeIf { it.packageName == existing }?.tag?.takeIf { it.isNotEmpty() }
                return PortStatusResolver.resolve(fork, port.forks, inst, linkedTag, otherFork)
            }
        }
        return PortStatus.NotInstalled
    }

    // The port's status over its forks: an update first, then up to date, then an unknown signer.
    fun status(port: Port): PortStatus {
        // Each fork's status is computed, and that can forget stale records on the way.
        val statuses = port.forks.map { status(port, it) }
        statuses.firstOrNull { it is PortStatus.UpdateAvailable }?.let { return it }
        statuses.firstOrNull { it == PortStatus.UpToDate }?.let { return it }
        statuses.firstOrNull { it == PortStatus.UnknownSigner }?.let { return it }
        return PortStatus.NotInstalled
    }

    // Every installed fork of the port, in catalog order.
    fun installedForks(port: Port): List<Fork> = port.forks.filter { status(port, it).installed }

    // First installed fork of the port in catalog order, or null when none is.
    fun installedFork(port: Port): Fork? = port.forks.firstOrNull { status(port, it).installed }

    // Recorded release tag of the fork, or null when unknown.
    fun installedTag(
        port: Port,
        fork: Fork,
    ): String? = record(port, fork)?.tag?.takeIf { it.isNotEmpty() }

    // The user's "don't update this app" choice for this fork.
    fun isHeld(
        port: Port,
        fork: Fork,
    ): Boolean = record(port, fork)?.held ?: false

    // Forks with an update that is not held, this app excluded.
    fun pendingUpdates(ports: List<Port>): List<PendingUpdate> =
        ports
            .filter { it.id != SELF_ID }
            .flatMap { port ->
                port.forks
                    .filter { fork ->
                        status(port, fork) is PortStatus.UpdateAvailable && !isHeld(port, fork)
                    }.map { fork -> PendingUpdate(port, fork) }
            }

    fun updateAll(ports: List<Port>) {
        if (_updatingAll.value) {
            return
        }
        val pending = pendingUpdates(ports)
        if (pending.isEmpty()) {
            return
        }
        // The batch bypasses install()'s own permission check, so it is done here.
        if (!canInstall()) {
            // Only the first pending port shows the permission prompt.
            setPhase(pending.first().port.id, InstallPhase.NeedsPermission)
            return
        }
        _updatingAll.value = true
        scope.launch { runUpdateAll(pending) }
    }

    // User-installed apps with a launcher entry, this app excluded, sorted by label.
    fun linkCandidates(): List<LinkCandidate> {
        val pm = context.packageManager

        return pm
            .launcherActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            .mapNotNull { it.activityInfo?.applicationInfo }
            .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 && it.packageName != context.packageName }
            .distinctBy { it.packageName }
            .map { LinkCandidate(it.loadLabel(pm).toString(), it.packageName) }
            .sortedWith(LinkCandidateLabelComparator())
    }

    // Fork whose signer pin matches the installed `packageName`, or null when none does.
    fun matchingFork(port: Port, packageName: String): Fork? {
        val pm = context.packageManager
        val installed = packageInfoOrNull(pm, packageName)?.toInstalledPackage() ?: return null
        // A fork without a signer pin never matches.
        return port.forks.firstOrNull { fork ->
            val pins = fork.signerSha256 ?: return@firstOrNull false
            (fork.packageName == null || fork.packageName == packageName) &&
                installed.signerSha256.any { it.equals(pins, ignoreCase = true) }
        }
    }

    // Binds an app the user picked to this fork.
    fun link(
        port: Port,
        fork: Fork,
        packageName: String,
    ) {
        // Empty tag: a hand-picked app carries no release.
        records.put(port.id, InstallRecord(packageName, "", fork.repo, linked = true))
        refresh()
    }

    fun unlink(
        port: Port,
        fork: Fork,
    ) {
        forget(port, fork)
        refresh()
    }

    // True only while a linked record still names an installed app.
    fun isLinked(
        port: Port,
        fork: Fork,
    ): Boolean {
        val record = record(port, fork) ?: return false
        return record.linked && isInstalled(record.packageName)
    }

    /** Intent to launch the installed fork; null if it can no longer be launched. */
    fun launchIntent(
        port: Port,
        fork: Fork,
    ): Intent? = packageName(port, fork)?.let { context.packageManager.getLaunchIntentForPackage(it)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }

    /** The fork's uninstall intent; also used to reinstall from scratch. */
    fun uninstallIntent(
        port: Port,
        fork: Fork,
    ): Intent? = packageName(port, fork)?.let { Intent(Intent.ACTION_DELETE, Uri.parse("package:$it")) }

    // Opens the system app info screen of the fork's package.
    fun appInfoIntent(
        port: Port,
        fork: Fork,
    ): Intent? = packageName(port, fork)?.let { Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$it")) }

    // Size on disk of the installed base and split APKs, or null when unknown or zero.
    fun installedSize(
        port: Port,
        fork: Fork,
    ): Long? {
        val name = packageName(port, fork) ?: return null
        // A package not found yields null instead of throwing.
        val info = runCatching { context.packageManager.getApplicationInfo(name, 0) }.getOrNull() ?: return null
        val paths = listOfNotNull(info.sourceDir) + (info.splitSourceDirs ?: emptyArray())
        val total = paths.sumOf { File(it).length() }
        return total.takeIf { it > 0 }
    }

    // Clears the port's phase and any reinstall waiting on an uninstall.
    fun dismiss(portId: String) {
        reinstalls.remove(portId)
        setPhase(portId, InstallPhase.Idle)
    }

    fun installAnyway(portId: String) {
        val request = lastRequests[portId] ?: return
        install(request.port, request.fork, request.release, trusted = true)
    }

    // Uninstall intent for the port's last install request; the request is kept so
    // resumeReinstall can restart it once the package is gone.
    fun uninstallToReinstall(port: Port): Intent? {
        val request = lastRequests[port.id] ?: return null
        val intent = uninstallIntent(port, request.fork) ?: return null
        reinstalls[port.id] = request
        return intent
    }

    // Restarts a reinstall once its fork shows as not installed.
    fun resumeReinstall(port: Port) {
        val pendingRequest = reinstalls[port.id] ?: return
        // The request stays parked until the uninstall has actually gone through.
        if (status(port, pendingRequest.fork) != PortStatus.NotInstalled) {
            return
        }
        // Removed a second time so that only one caller restarts the reinstall.
        val request = reinstalls.remove(port.id) ?: return
        install(request.port, request.fork, request.release, trusted = request.trusted)
    }

    fun awaitsUninstall(portId: String): Boolean = reinstalls.containsKey(portId)

    fun pause(portId: String) {
        var paused = false
        // Check and set run in one atomic update, so a download that has just finished is never
        // marked paused. paused holds the result of the run that won.
        _phases.update { phases ->
            val current = phases[portId]
            paused = current is InstallPhase.Downloading
            if (current !is InstallPhase.Downloading) {
                phases
            } else {
                phases + (portId to InstallPhase.Paused(current.progress))
            }
        }
        if (!paused) {
            return
        }
        // The call is cancelled first, because a blocked read does not notice the job being
        // cancelled.
        calls.remove(portId)?.cancel()
        jobs[portId]?.cancel()
        DownloadService.notifyPaused(context, portId, label(portId))
    }

    fun resume(portId: String) {
        if (phaseOf(portId) !is InstallPhase.Paused) {
            return
        }
        val request = requests[portId] ?: return
        install(request.port, request.fork, request.release, trusted = request.trusted)
    }

    fun cancelDownload(portId: String) {
        // An active download must be paused first, so its job is no longer writing the files
        // deleted below.
        if (phaseOf(portId) !is InstallPhase.Paused) {
            return
        }
        DownloadService.cancelPaused(context, portId)
        val dir = dirOf(portId)
        requests.remove(portId)
        // Both possible partials and their .src files go, whichever the asset used.
        listOf(apkFile(dir, portId), zipFile(dir, portId)).forEach(::discard)
        setPhase(portId, InstallPhase.Idle)
    }

    // Stops a running or paused download and drops its partial files once its job has ended.
    fun cancel(portId: String) {
        pause(portId)
        val job = jobs[portId]
        scope.launch {
            job?.join()
            cancelDownload(portId)
        }
    }

    fun label(portId: String): String = labels[portId] ?: portId

    // Starts only from a failed, paused or idle port.
    fun install(
        port: Port,
        fork: Fork,
        release: Release? = fork.release,
        trusted: Boolean = false,
    ) {
        val release = release ?: return
        val currentPhase: InstallPhase = phaseOf(port.id)
        // A port that is downloading, verifying or awaiting the user is left alone. A second tap
        // does nothing.
        if (currentPhase !is InstallPhase.Failed && currentPhase !is InstallPhase.Paused && currentPhase !in IDLE_PHASES) {
            return
        }
        if (!canInstall()) {
            setPhase(port.id, InstallPhase.NeedsPermission)
            return
        }
        // A paused download resumes in the dir it started in.
        val installRequest = requests[port.id]
        // Any other start picks the dir from the current storage choice for the port.
        val dir =
            if (installRequest != null && currentPhase is InstallPhase.Paused) installRequest.dir else downloadDir(port.id)
        // Measured against the partial file in that dir, so a resume only needs room for what
        // remains.
        noSpace(release, dir, port.id)?.let {
            setPhase(port.id, InstallPhase.Failed(it))
            return
        }
        val resumeFrom = (currentPhase as? InstallPhase.Paused)?.progress
        // Keeps the paused progress on screen until the first new report arrives.
        setPhase(port.id, InstallPhase.Downloading(resumeFrom))
        labels[port.id] = port.name
        val newRequest = InstallRequest(port, fork, release, trusted, dir)
        requests[port.id] = newRequest
        // Kept for uninstallToReinstall and installAnyway.
        lastRequests[port.id] = newRequest
        // A direct install supersedes a reinstall that was waiting on an uninstall.
        reinstalls.remove(port.id)

        // The paused notification is cleared before the download service takes over.
        DownloadService.cancelPaused(context, port.id)
        DownloadService.start(context)
        val previous = jobs[port.id]
        lateinit var job: Job
        // Started lazily so the job is stored in jobs before it runs. The remove(port.id, job) in
        // the action's cleanup can then never run before the put, and it never drops a newer job.
        job =
            scope.launch(start = CoroutineStart.LAZY) {
                InstallManagerInstallAction(previous, release, this@InstallManager, dir, port, trusted, fork, { job }, newRequest, isHeld(port, fork)).run()
            }
        jobs[port.id] = job
        job.start()
    }

    // The system confirmation screen is about to show.
    internal fun onAwaitingUser(portId: String) {
        setPhase(portId, InstallPhase.AwaitingUser)
    }

    internal fun onInstalled(portId: String) {
        // The record is only written once the system reports success. A failed or aborted install
        // leaves the previous record as it was.
        synchronized(pending) { pending.remove(portId) }?.let { records.put(portId, it) }
        // The installed APK is no longer needed. dirOf still finds its dir through lastRequests.
        apkFile(dirOf(portId), portId).delete()
        lastRequests.remove(portId)
        DownloadService.cancelConfirm(context, portId)
        setPhase(portId, InstallPhase.Idle)
        refresh()
    }

    internal fun onFailed(
        portId: String,
        status: Int,
        message: String?,
    ) {
        Log.w(TAG, "Install of $portId failed: status $status, $message")
        synchronized(pending) { pending.remove(portId) }
        apkFile(dirOf(portId), portId).delete()
        DownloadService.cancelConfirm(context, portId)
        // A cancelled confirmation is no error, except for this app itself.
        val abortedByUser = status == PackageInstaller.STATUS_FAILURE_ABORTED && portId != SELF_ID
        val error =
            when (status) {
                PackageInstaller.STATUS_FAILURE_ABORTED -> InstallError.Aborted(message)
                PackageInstaller.STATUS_FAILURE_BLOCKED -> InstallError.Blocked(message)
                PackageInstaller.STATUS_FAILURE_CONFLICT -> InstallError.Conflict(message)
                PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> InstallError.Incompatible(message)
                PackageInstaller.STATUS_FAILURE_INVALID -> InstallError.InvalidApk
                PackageInstaller.STATUS_FAILURE_STORAGE -> InstallError.Storage
                else -> InstallError.Other(message)
            }
        setPhase(
            portId,
            if (abortedByUser) InstallPhase.Idle else InstallPhase.Failed(error),
        )
        refresh()
    }

    // Tries the primary URL, then each mirror from scratch; a paused download is not retried.
    internal suspend fun download(
        portId: String,
        asset: ReleaseAsset,
        target: File,
    ): File = withContext(Dispatchers.IO) {
        try {
            downloadTarget(target, asset.url, portId)
        } catch (cause: IOException) {
            // A paused download keeps its partial file and is not handed to the mirrors.
            if (phaseOf(portId) is InstallPhase.Paused) throw cause
            for (mirror in asset.mirrors) {
                // Each mirror starts from zero, because the partial bytes came from another URL.
                target.delete()
                sourceFile(target).delete()
                try {
                    if (fetch(portId, mirror, target, 0L)) {
                        return@withContext target
                    }
                } catch (_: IOException) {
                    // Next mirror.
                }
            }
            // When every mirror fails, the primary URL's error is the one reported.
            throw cause
        }
    }

    // Counts an update of this app on the feedback servers, if the user allowed version stats.
    internal fun countUpdateDownload() {
        val prefs = UserPrefs(context)
        if (!prefs.versionStats.value) {
            return
        }
        // The servers are tried in order until one accepts the count.
        val urls = prefs.servers("feedback").map { it.trimEnd('/') + "/download?from=app&v=0.5.0&count=1" }
        scope.launch { countUpdateDownload(urls) }
    }

    // Resumes a partial file downloaded from the same URL, else starts over.
    private suspend fun download(
        portId: String,
        url: String,
        target: File,
    ): File = withContext(Dispatchers.IO) {
        val source = sourceFile(target)
        // The .src file holds the URL that wrote the partial file. Bytes fetched from a different
        // URL or mirror are never appended to.
        val sameSource = target.exists() && source.exists() && source.readText() == url
        if (!sameSource) {
            target.delete()
        }
        target.parentFile?.mkdirs()
        // Written before fetching, so a pause leaves the URL next to the partial file for the next
        // resume.
        source.writeText(url)
        val offset = if (sameSource) target.length() else 0L
        // With offset 0, fetch either returns true or throws. The second attempt therefore cannot
        // fail silently.
        if (!fetch(portId, url, target, offset)) {
            // The server did not honour the range.
            target.delete()
            fetch(portId, url, target, 0L)
        }
        // A finished download leaves no .src file, so a later download cannot take it for a
        // resumable partial.
        source.delete()
        target
    }

    // Downloads `url` into `target` from `resumeFrom`; false when a resume isn't possible.
    internal suspend fun fetch(
        portId: String,
        url: String,
        target: File,
        resumeFrom: Long,
    ): Boolean {
        val builder = Request.Builder().url(url)
        DownloadResume.rangeHeader(resumeFrom)?.let { builder.header("Range", it) }
        builder.nightlyAuth(url)
        val call = client.newCall(builder.build())
        // Registered so pause() can cancel the blocking call. Cancelling makes the read throw
        // IOException.
        calls[portId] = call
        try {
            // Skips the request if the job was already cancelled before the call was stored.
            coroutineContext.ensureActive()
            call.execute().use { response ->
                val start = DownloadResume.bodyStart(response.code, response.header("Content-Range"), resumeFrom)
                if (start == null) {
                    // A fresh download that the server refuses is an error. A refused resume
                    // returns false so the caller can start over from zero.
                    if (resumeFrom <= 0L) {
                        throw IOException("HTTP ${response.code}")
                    }
                    return false
                }
                val body = response.body ?: throw IOException("Empty body")
                // A ranged response's length covers only the remainder, so the offset is added
                // back. Resuming at 40 MB with 60 MB left gives a total of 100 MB. When the length
                // is unknown, total stays null and no progress is reported.
                val total = body.contentLength().takeIf { it > 0 }?.plus(start)
                var written: Long = start
                body.byteStream().use { input ->
                    FileOutputStream(target, start > 0L).use { output ->
                        val buffer = ByteArray(65536)
                        var lastPercent = -1
                        while (true) {
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) {
                                break
                            }
                            output.write(buffer, 0, read)
                            written += read
                            if (total != null) {
                                // For example, 50 of 200 bytes gives 25, reported as 0.25. Only a
                                // change of whole percent updates the phase, so the flow is not
                                // flooded once per buffer.
                                val percent = (100 * written / total).toInt()
                                if (percent != lastPercent) {
                                    reportProgress(portId, percent / 100f)
                                    lastPercent = percent
                                }
                            }
                        }
                    }
                }
                return true
            }
        } finally {
            // Removes only this call, so a newer call stored by a restarted download is kept.
            calls.remove(portId, call)
        }
    }

    // Nightly builds on the feedback servers need the user's token.
    private fun Request.Builder.nightlyAuth(url: String) {
        // The token is only sent to the nightly paths of the feedback servers, never to other
        // hosts or mirrors.
        if (UserPrefs(context).servers(Servers.FEEDBACK).none { url.startsWith("$it/nightly/") }) {
            return
        }
        val token = NightlyToken.get(context) ?: return
        header("Authorization", "Bearer $token")
        header("Accept", "application/octet-stream")
    }

    // Moves a downloading port to Verifying; false when it was paused meanwhile.
    internal fun startVerifying(portId: String): Boolean {
        var success = false
        _phases.update { phases ->
            val current = phases[portId]
            success = current is InstallPhase.Downloading
            if (current !is InstallPhase.Downloading) {
                phases
            } else {
                phases + (portId to InstallPhase.Verifying)
            }
        }
        return success
    }

    private fun reportProgress(
        portId: String,
        progress: Float,
    ) {
        _phases.update { phases ->
            // A pause set meanwhile is not overwritten.
            if (phases[portId] is InstallPhase.Paused) {
                return@update phases
            }
            phases + (portId to InstallPhase.Downloading(progress))
        }
    }

    internal fun sourceFile(target: File): File = File(target.path + ".src")

    private fun discard(file: File) {
        file.delete()
        sourceFile(file).delete()
    }

    // Writes the APK into a PackageInstaller session and commits it; the result goes to InstallResultReceiver.
    internal fun commitSession(
        portId: String,
        packageName: String,
        apk: File,
    ) {
        val installer = context.packageManager.packageInstaller
        val sessionId =
            installer.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply { setAppPackageName(packageName) }.apply { setSize(apk.length()) }.apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                    }
                },
            )
        installer.openSession(sessionId).use { session ->
            // A failed write abandons the session, so no staged session is left behind.
            runCatching {
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    FileInputStream(apk).use { input -> input.copyTo(out) }
                    // Flushes the written APK to disk before the session is committed.
                    session.fsync(out)
                }
            }.onFailure { session.abandon() }.getOrThrow()
            val callback = Intent(context, InstallResultReceiver::class.java).setPackage(context.packageName).putExtra("io.github.obberel.recompa.extra.PORT_ID", portId)
            // Mutable on Android 12 and later so the system can add the result extras. The session
            // id as request code keeps one session's PendingIntent from replacing another's.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            session.commit(PendingIntent.getBroadcast(context, sessionId, callback, flags).intentSender)
        }
    }

    internal fun fail(
        portId: String,
        error: InstallError,
        apk: File,
    ) {
        // The .src file goes too, so nothing is resumed from a failed file.
        discard(apk)
        setPhase(portId, InstallPhase.Failed(error))
    }

    private fun isInstalled(pkg: String): Boolean = packageInfoOrNull(context.packageManager, pkg) != null

    // Compares the space still needed (rest of the download plus the extracted APK) with what is free.
    private fun noSpace(
        release: Release,
        dir: File,
        portId: String,
    ): InstallError.NoSpace? {
        // Without a known asset size no check is made and the install goes ahead.
        val archiveBytes = release.asset.size ?: return null
        val expandedBytes = release.asset.entry?.size ?: archiveBytes
        val partial = if (release.asset.entry != null) zipFile(dir, portId) else apkFile(dir, portId)
        // Bytes still to be written: the rest of the download, plus the extracted APK when the
        // asset is an archive. For example, a 100 MB zip with 40 MB already on disk and a 150 MB
        // entry gives 100 - 40 + 150 = 210 MB. A plain 100 MB APK with 30 MB on disk gives 70 MB.
        val footprint = archiveBytes - minOf(partial.length(), archiveBytes) + if (release.asset.entry != null) expandedBytes else 0L
        val internalFree = storage.freeInternalBytes()
        if (!storage.isOnSd(dir)) {
            if (internalFree != null) {
                // On internal storage the APK is also copied into the install session, so one more
                // expandedBytes is needed. In the zip example above that is 210 + 150 = 360 MB.
                val needed = footprint + expandedBytes
                if (internalFree < needed) {
                    return InstallError.NoSpace(needed, internalFree)
                }
            }
            return null
        }
        val sdFree = storage.freeBytes(dir)
        // With the download dir on the SD card, the card must hold the footprint and internal
        // storage only the session copy of the APK.
        if (sdFree != null && sdFree < footprint) {
            return InstallError.NoSpace(footprint, sdFree, true)
        }
        if (internalFree != null && internalFree < expandedBytes) {
            return InstallError.NoSpace(expandedBytes, internalFree)
        }
        return null
    }

    // Folder for this port: the chosen storage's root + "/apks"
    private fun downloadDir(portId: String): File = File(storage.baseDir(storageFor(portId)), "apks")

    // Folder the files went to: the install request's, else the one the port would normally use.
    private fun dirOf(portId: String): File = requests[portId]?.dir ?: lastRequests[portId]?.dir ?: downloadDir(portId)

    internal fun apkFile(
        dir: File,
        portId: String,
    ): File = File(dir, "$portId.apk")

    internal fun zipFile(
        dir: File,
        portId: String,
    ): File = File(dir, "$portId.zip")

    /**
     * A port never seen is Idle.
     */
    internal fun phaseOf(portId: String): InstallPhase = _phases.value[portId] ?: InstallPhase.Idle

    internal fun setPhase(
        portId: String,
        phase: InstallPhase,
    ) {
        _phases.update { it + (portId to phase) }
    }

    internal companion object {
        private const val RECOVERY_PREFS = "record_recovery"

        const val TAG = "Recompa"

        // Port id of this app itself.
        const val SELF_ID = "recompa"

        // Phases from which an install may start.
        val IDLE_PHASES = setOf(InstallPhase.Idle, InstallPhase.NeedsPermission)
    }
}
