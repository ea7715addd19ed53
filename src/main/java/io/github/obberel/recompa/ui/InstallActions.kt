/*
 * Compose controls that drive the install, update, open, link and uninstall flow for one port's
 * fork, all backed by the application-wide InstallManager. The manager publishes a per-port phase
 * map and a revision value. The phase selects the progress, permission or error block. The
 * revision keys the cached status, link state and SD-card checks, so they are recomputed when it
 * changes. Click handlers either call the manager directly or set local flags that open
 * confirmation and picker dialogs. A reinstall is split across calls: uninstallToReinstall starts
 * the system uninstall, and the effect that watches status calls resumeReinstall once the port
 * reads NotInstalled.
 */
package io.github.obberel.recompa.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.obberel.recompa.R
import io.github.obberel.recompa.RecompaApplication
import io.github.obberel.recompa.core.catalog.Fork
import io.github.obberel.recompa.core.install.ApkCheck
import io.github.obberel.recompa.core.install.ApkCheckResult
import io.github.obberel.recompa.core.install.PortStatus
import io.github.obberel.recompa.data.DownloadStorage
import io.github.obberel.recompa.data.StorageChoice
import io.github.obberel.recompa.data.UserPrefs
import io.github.obberel.recompa.display.SecondScreen
import io.github.obberel.recompa.install.InstallError
import io.github.obberel.recompa.install.InstallManager
import io.github.obberel.recompa.install.InstallPhase
import io.github.obberel.recompa.install.LinkCandidate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app's [InstallManager], remembered for the composition. */
@Composable
fun rememberInstallManager(): InstallManager {
    // remember has no keys, so the application's manager is fetched once per composition; the cast
    // throws ClassCastException if the application context is not a RecompaApplication.
    val context = LocalContext.current
    return remember {
        (context.applicationContext as RecompaApplication).installManager
    }
}

/**
 * Same single lookup as rememberInstallManager, returning the application's shared preferences
 * object.
 */
@Composable
fun rememberUserPrefs(): UserPrefs {
    val context = LocalContext.current
    return remember { (context.applicationContext as RecompaApplication).prefs }
}

/**
 * Same single lookup, returning the application's download storage helper.
 */
@Composable
fun rememberDownloadStorage(): DownloadStorage {
    val context = LocalContext.current
    return remember { (context.applicationContext as RecompaApplication).storage }
}

/** The user-facing name of a storage choice. */
@Composable
fun storageLabel(choice: StorageChoice, sdShort: String?): String = when (choice) {
    StorageChoice.INTERNAL -> stringResource(R.string.storage_internal)
    // A non-null sdShort (the card's own label from DownloadStorage) replaces the generic SD
    // string.
    StorageChoice.SD -> sdShort ?: stringResource(R.string.storage_sd)
}

/**
 * Same single lookup, returning the application's SecondScreen.
 */
@Composable
fun rememberSecondScreen(): SecondScreen {
    val context = LocalContext.current
    return remember { (context.applicationContext as RecompaApplication).secondScreen }
}

/**
 * The install, update, open and uninstall controls for a port's fork.
 */
@Composable
fun InstallActions(
    item: PortItem,
    fork: Fork,
    manager: InstallManager = rememberInstallManager(),
) {
    val context = LocalContext.current
    val port = item.port
    // phases is a map keyed by port id, collected only while the lifecycle is at least started.
    val phases by manager.phases.collectAsStateWithLifecycle()

    // Re-derive status whenever the screen resumes.
    LifecycleResumeEffect(manager) {
        manager.refresh()
        // LifecycleResumeEffect requires this block; refresh needs no undoing on pause.
        onPauseOrDispose { }
    }

    // A port with no entry has no install activity and is treated as Idle.
    val phase = phases[port.id] ?: InstallPhase.Idle
    val revision by manager.revision.collectAsStateWithLifecycle()
    // status and linked are cached per port, fork and revision, so a change in the manager shows
    // up here only after it publishes a new revision.
    val status = remember(port, fork, revision) { manager.status(port, fork) }
    val linked = remember(port, fork, revision) { manager.isLinked(port, fork) }

    // These dialog flags live only in this composition, so a dialog open when InstallActions
    // leaves the screen is not restored.
    var showLinkPicker by remember { mutableStateOf(false) }
    var confirmCandidate by remember { mutableStateOf<LinkCandidate?>(null) }
    var confirmInstallAnyway by remember { mutableStateOf(false) }
    var confirmReinstall by remember { mutableStateOf(false) }

    val generalPrefs = rememberUserPrefs()
    val defaultStorage by generalPrefs.downloadStorage.collectAsStateWithLifecycle()
    val perPortStorage by generalPrefs.portStorage.collectAsStateWithLifecycle()
    val storage = rememberDownloadStorage()
    // SD presence is re-checked on each revision, and the label follows it.
    val sdPresent = remember(revision) { storage.hasSdCard() }
    val sdLabel = remember(sdPresent) { storage.sdLabel() }

    // Once the port is no longer installed, continue a pending reinstall.
    LaunchedEffect(status) {
        // The effect restarts on every status change, so this runs when a pending reinstall's
        // uninstall finishes and also on first composition of a port that is not installed; the
        // manager decides whether anything is pending.
        if (status == PortStatus.NotInstalled) {
            manager.resumeReinstall(port)
        }
    }

    if (confirmInstallAnyway) {
        // The flag is cleared before installAnyway so the dialog closes even if the call changes
        // state synchronously.
        ConfirmDialog(
            title = stringResource(R.string.install_anyway_title),
            text = stringResource(R.string.install_anyway_text),
            confirmLabel = stringResource(R.string.action_install_anyway),
            onConfirm = {
                confirmInstallAnyway = false
                manager.installAnyway(port.id)
            },
            onDismiss = { confirmInstallAnyway = false },
        )
    }

    if (confirmReinstall) {
        // uninstallToReinstall returns null when there is nothing to launch; otherwise the system
        // uninstall screen opens, and the LaunchedEffect above finishes the reinstall once status
        // becomes NotInstalled.
        ConfirmDialog(
            title = stringResource(R.string.reinstall_title),
            text = stringResource(R.string.reinstall_text),
            confirmLabel = stringResource(R.string.action_reinstall),
            onConfirm = {
                confirmReinstall = false
                manager.uninstallToReinstall(port)?.let { context.startSafely(it) }
            },
            onDismiss = { confirmReinstall = false },
        )
    }

    if (showLinkPicker) {
        LinkPickerDialog(
            manager = manager,
            onPick = { candidate ->
                showLinkPicker = false
                // Linking to the fork it matches needs no confirmation; a mismatch does.
                val matchedFork = manager.matchingFork(port, candidate.packageName)
                if (matchedFork != null) {
                    // The matched fork can differ from the fork shown here, because the link goes
                    // to whichever fork the package belongs to.
                    manager.link(port, matchedFork, candidate.packageName)
                } else {
                    // Storing the candidate opens LinkMismatchDialog below on the next
                    // composition.
                    confirmCandidate = candidate
                }
            },
            onDismiss = { showLinkPicker = false },
        )
    }

    // Linking anyway binds the package to the fork currently shown, despite the mismatch.
    confirmCandidate?.let { candidate ->
        LinkMismatchDialog(
            app = candidate,
            portName = port.name,
            onLinkAnyway = {
                manager.link(port, fork, candidate.packageName)
                confirmCandidate = null
            },
            onDismiss = { confirmCandidate = null },
        )
    }

    // Idle, Failed and NeedsPermission leave the controls usable; Downloading, Paused and the
    // other in-progress phases count as busy.
    val busy = phase !is InstallPhase.Idle && phase !is InstallPhase.Failed &&
        phase !is InstallPhase.NeedsPermission
    // Install and update buttons need a published release, a compatible device and no activity in
    // progress.
    val canInstall = fork.release != null && item.compatible && !busy

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // --- Progress / permission / error states -------------------------
        when (phase) {
            is InstallPhase.Downloading -> {
                Text(stringResource(R.string.phase_downloading))
                val progress = phase.progress
                // A null progress means the total size is unknown, so an indeterminate bar is
                // shown instead.
                if (progress != null) {
                    LinearProgressIndicator(progress = { progress }, Modifier.fillMaxWidth())
                } else {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                TextButton(onClick = { manager.pause(port.id) }, modifier = Modifier.focusRing()) {
                    InstallActionsSingletons.pause(this)
                }
            }
            is InstallPhase.Paused -> {
                Text(stringResource(R.string.phase_paused))
                // While paused, an unknown progress is drawn as an empty bar rather than an
                // indeterminate one.
                LinearProgressIndicator(
                    progress = { phase.progress ?: 0f },
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { manager.resume(port.id) }, modifier = Modifier.focusRing()) {
                        InstallActionsSingletons.resume(this)
                    }
                    TextButton(onClick = { manager.cancelDownload(port.id) }, modifier = Modifier.focusRing()) {
                        InstallActionsSingletons.cancel(this)
                    }
                }
            }
            InstallPhase.Verifying -> Busy(stringResource(R.string.phase_verifying))
            InstallPhase.Installing -> Busy(stringResource(R.string.phase_installing))
            InstallPhase.AwaitingUser -> Busy(stringResource(R.string.phase_awaiting_user))
            InstallPhase.NeedsPermission -> {
                Text(stringResource(R.string.needs_permission))
                // The phase is dismissed immediately after opening settings, so after granting the
                // permission the user starts the install again from Idle.
                Button(
                    onClick = {
                        context.startSafely(manager.unknownSourcesSettingsIntent())
                        manager.dismiss(port.id)
                    },
                    modifier = Modifier.focusRing(),
                ) { InstallActionsSingletons.openSettings(this) }
            }
            is InstallPhase.Failed -> {
                Text(
                    text = errorText(phase.error),
                    color = MaterialTheme.colorScheme.error,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The first matching branch wins, so at most one extra action appears; an
                    // overridable check failure is offered as install anyway rather than
                    // uninstall.
                    when {
                        canInstallAnyway(phase.error) ->
                            TextButton(
                                onClick = { confirmInstallAnyway = true },
                                modifier = Modifier.focusRing(),
                            ) { InstallActionsSingletons.installAnyway(this) }

                        // Uninstall is offered only for downgrade or conflict errors, and only
                        // while something is still installed to remove.
                        phase.error.needsUninstall && status != PortStatus.NotInstalled ->
                            TextButton(
                                onClick = { confirmReinstall = true },
                                modifier = Modifier.focusRing(),
                            ) { InstallActionsSingletons.uninstall(this) }
                    }
                    TextButton(onClick = { manager.dismiss(port.id) }, modifier = Modifier.focusRing()) {
                        InstallActionsSingletons.dismiss(this)
                    }
                }
            }
            InstallPhase.Idle -> Unit
        }

        // --- Primary actions -----------------------------------------------
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each status produces the row's main buttons; each button takes weight 1f, so two
            // buttons split the width evenly.
            when (status) {
                PortStatus.NotInstalled -> Button(
                    onClick = { manager.install(port, fork) },
                    enabled = canInstall,
                    modifier = Modifier.weight(1f).focusRing(),
                ) {
                    // With a known asset size the label includes it, formatted by sizeText;
                    // otherwise the plain install label is used.
                    val assetSize = fork.release?.asset?.size
                    Text(
                        if (assetSize != null) {
                            stringResource(R.string.action_install_size, sizeText(assetSize))
                        } else {
                            stringResource(R.string.action_install)
                        }
                    )
                }

                is PortStatus.UpdateAvailable -> {
                    Button(
                        onClick = { manager.install(port, fork) },
                        enabled = canInstall,
                        modifier = Modifier.weight(1f).focusRing(),
                    ) { Text(stringResource(R.string.action_update, status.tag)) }
                    OpenButton(manager, item, fork, Modifier.weight(1f))
                }

                PortStatus.UpToDate, PortStatus.UnknownSigner ->
                    OpenButton(manager, item, fork, Modifier.weight(1f))

                is PortStatus.OtherFork -> OutlinedButton(
                    onClick = {
                        manager.uninstallIntent(port, status.fork)?.let { context.startSafely(it) }
                    },
                    modifier = Modifier.weight(1f).focusRing(),
                ) {
                    Text(stringResource(R.string.action_uninstall_other, forkLabel(status.fork)))
                }
            }
        }

        // --- Download destination -------------------------------------------
        if (sdPresent &&
            (status == PortStatus.NotInstalled || status is PortStatus.UpdateAvailable) &&
            !busy && fork.release != null
        ) {
            // A per-port choice overrides the global default; tapping stores the opposite choice
            // for this port only, e.g. current INTERNAL makes the tap save SD.
            val current = perPortStorage[port.id] ?: defaultStorage
            val other = if (current == StorageChoice.SD) StorageChoice.INTERNAL else StorageChoice.SD
            TextButton(
                onClick = { generalPrefs.setPortStorage(port.id, other) },
                modifier = Modifier.focusRing(),
            ) {
                Text(stringResource(R.string.download_to, storageLabel(current, sdLabel)))
            }
        }

        // --- Secondary status notes ------------------------------------------
        when {
            // For an unknown signer, a linked port gets the linked-mismatch wording instead of the
            // plain unknown-signer note.
            status == PortStatus.UnknownSigner -> Note(
                stringResource(
                    if (linked) R.string.status_linked_mismatch else R.string.status_unknown_signer
                )
            )
            status is PortStatus.OtherFork -> Note(
                stringResource(R.string.status_other_fork, forkLabel(status.fork))
            )
            status is PortStatus.UpdateAvailable -> {
                // An available update the manager reports as held gets a note naming the installed
                // tag, or an empty string if the tag is null.
                if (manager.isHeld(port, fork)) {
                    Note(
                        stringResource(
                            R.string.status_held,
                            manager.installedTag(port, fork).orEmpty(),
                        )
                    )
                }
            }
        }
        // The block check applies to the installed tag; the reason-bearing string is used when
        // blocked.reason is non-null, otherwise the plain blocked string.
        if (status.installed) {
            val installedTag = manager.installedTag(port, fork)
            fork.blockedReason(installedTag)?.let { blocked ->
                Text(
                    text = blocked.reason?.let {
                        stringResource(
                            R.string.status_blocked_reason,
                            installedTag.orEmpty(), it,
                        )
                    } ?: stringResource(
                        R.string.status_blocked,
                        installedTag.orEmpty(),
                    ),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // --- Linking -----------------------------------------------------------
        if (status == PortStatus.NotInstalled && !busy) {
            // Linking an existing app is offered only when nothing is installed for the port and
            // no install is in progress.
            TextButton(onClick = { showLinkPicker = true }, modifier = Modifier.focusRing()) {
                InstallActionsSingletons.link(this)
            }
        }

        // --- Secondary actions -------------------------------------------------
        if (status.installed) {
            // Resolved off the main thread, and again whenever the revision changes.
            val installedBytes by produceState<Long?>(null, port, fork, revision) {
                // The initial null hides the size note until installedSize returns from the IO
                // dispatcher; the producer restarts when port, fork or revision changes.
                value = withContext(Dispatchers.IO) { manager.installedSize(port, fork) }
            }
            installedBytes?.let { bytes ->
                Note(stringResource(R.string.installed_size, sizeText(bytes)))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    onClick = {
                        manager.uninstallIntent(port, fork)?.let { context.startSafely(it) }
                    },
                    modifier = Modifier.focusRing(),
                ) { InstallActionsSingletons.uninstall(this) }
                TextButton(
                    onClick = { manager.appInfoIntent(port, fork)?.let { context.startSafely(it) } },
                    modifier = Modifier.focusRing(),
                ) { InstallActionsSingletons.appInfo(this) }
                // Unlink appears only for ports linked to an existing app.
                if (linked) {
                    TextButton(onClick = { manager.unlink(port, fork) }, modifier = Modifier.focusRing()) {
                        InstallActionsSingletons.unlink(this)
                    }
                }
            }
        }
    }
}

/**
 * The cancel action sits in AlertDialog's confirmButton slot, and the confirming action, tinted
 * with the error color, sits in the dismissButton slot; tapping outside also cancels.
 */
@Composable
private fun ConfirmDialog(
    title: String,
    text: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.focusRing()) {
                InstallActionsSingletons.dialogCancel(this)
            }
        },
        dismissButton = {
            TextButton(onClick = onConfirm, modifier = Modifier.focusRing()) {
                Text(confirmLabel, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}

/**
 * launchIntent returns null when there is nothing to open, in which case the click does nothing.
 */
@Composable
private fun OpenButton(
    manager: InstallManager,
    item: PortItem,
    fork: Fork,
    modifier: Modifier,
) {
    val context = LocalContext.current
    OutlinedButton(
        onClick = { manager.launchIntent(item.port, fork)?.let { context.startSafely(it) } },
        modifier = modifier.focusRing(),
    ) { InstallActionsSingletons.open(this) }
}

/**
 * Progress text with an indeterminate bar for phases that report no progress fraction.
 */
@Composable
private fun Busy(text: String) {
    Text(text)
    LinearProgressIndicator(Modifier.fillMaxWidth())
}

/**
 * Small, muted text for secondary status lines, spaced slightly from the content above.
 */
@Composable
private fun Note(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Appends the platform message on its own line in parentheses, e.g. base "Aborted" with system "x"
 * gives "Aborted\n(x)"; a null or blank system message returns base unchanged.
 */
private fun errorMessage(base: String, system: String?): String =
    if (system.isNullOrBlank()) base else "$base\n($system)"

/**
 * Maps each install error to a localized message, attaching the platform detail where the error
 * carries one.
 */
@Composable
fun errorText(error: InstallError): String = when (error) {
    InstallError.Network -> stringResource(R.string.error_download)
    InstallError.GitHub -> stringResource(R.string.error_download_github)
    InstallError.InvalidApk -> stringResource(R.string.error_invalid_apk)
    is InstallError.Aborted -> errorMessage(stringResource(R.string.error_aborted), error.message)
    InstallError.Storage -> stringResource(R.string.error_storage)
    is InstallError.NoSpace -> stringResource(
        if (error.onSdCard) R.string.error_no_space_sd else R.string.error_no_space,
        sizeText(error.needed),
        sizeText(error.available),
    )
    InstallError.Downgrade -> stringResource(R.string.error_downgrade)
    is InstallError.Blocked -> errorMessage(stringResource(R.string.error_blocked), error.message)
    is InstallError.Conflict -> errorMessage(stringResource(R.string.error_conflict), error.message)
    is InstallError.Incompatible ->
        errorMessage(stringResource(R.string.error_incompatible), error.message)
    is InstallError.Other -> stringResource(R.string.error_other, error.message.orEmpty())
    is InstallError.Check -> when (val result = error.result) {
        // Check failures get messages per result; wrong-package includes the actual package name.
        ApkCheckResult.HashUnavailable -> stringResource(R.string.error_hash_unavailable)
        is ApkCheckResult.HashMismatch -> stringResource(R.string.error_hash_mismatch)
        is ApkCheckResult.WrongPackage -> stringResource(R.string.error_wrong_package, result.actual)
        is ApkCheckResult.WrongSigner -> stringResource(R.string.error_wrong_signer)
        is ApkCheckResult.ConflictsWithInstalled -> stringResource(R.string.error_conflict)
        // Ok is not a failure, so it maps to an empty message.
        ApkCheckResult.Ok -> ""
    }
}

/**
 * True for errors that can only be resolved by removing the installed app first: a downgrade, a
 * conflict, or a check that found a conflict with what is installed.
 */
private val InstallError.needsUninstall: Boolean
    get() = this == InstallError.Downgrade ||
        this is InstallError.Conflict ||
        (this is InstallError.Check && result is ApkCheckResult.ConflictsWithInstalled)

/** Whether a failed check may be overridden by the user ([ApkCheck.canOverride]). */
private fun canInstallAnyway(error: InstallError): Boolean =
    error is InstallError.Check &&
        ApkCheck.canOverride(error.result)

/**
 * addFlags alters the passed intent itself; FLAG_ACTIVITY_NEW_TASK lets startActivity work when
 * the receiver is not an activity context.
 */
fun Context.startSafely(intent: Intent) {
    // Only ActivityNotFoundException is caught; any other exception from startActivity propagates
    // to the caller.
    try {
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        // No activity handles the intent; ignore.
    }
}

/**
 * Falls back to the repository name when the fork has no display name.
 */
fun forkLabel(fork: Fork): String = fork.name ?: fork.repo
