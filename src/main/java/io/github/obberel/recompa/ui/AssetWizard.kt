/*
 * Drives a per-asset setup flow for a port in Compose. Each non-manual asset gets a card whose
 * step moves from Idle through Working to Ready, WrongVersion, BadArchive, Failed or Delivered. A
 * picked file goes to AssetFiles.prepare, and its RomMatch result chooses the next step. A staged
 * file is then handed on by the asset's delivery mode: a save dialog, a folder picker or a share
 * intent. All async work runs through launchStep, which shows Working and, on error, restores a
 * prior Ready step or else shows Failed.
 */
package io.github.obberel.recompa.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.github.obberel.recompa.R
import io.github.obberel.recompa.RecompaApplication
import io.github.obberel.recompa.assets.AssetFiles
import io.github.obberel.recompa.core.catalog.Asset
import io.github.obberel.recompa.core.catalog.DeliveryMode
import io.github.obberel.recompa.core.catalog.Port
import io.github.obberel.recompa.core.rom.RomMatch

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/** Fixed OK / delivered green, independent of the theme. */
private val OkGreen = Color(0xFF2E7D32)

/**
 * The asset wizard: for each asset, explain it, let the user pick the file, verify it, and hand
 * it to the game via the port's delivery mode.
 */
@Composable
fun AssetWizard(port: Port, assets: List<Asset> = port.assets) {
    val context = LocalContext.current
    // Each port's files resolve against that port's own storage choice.
    val files = remember {
        // The cast requires the application object to be a RecompaApplication; any other
        // Application class throws here.
        val app = context.applicationContext as RecompaApplication
        // remember has no keys, so one AssetFiles is kept for as long as this wizard stays
        // composed, even if port changes. The lambda reads prefs and storage again each time it is
        // invoked, so a changed storage choice is seen without rebuilding it.
        AssetFiles(app) { app.storage.baseDir(app.prefs.storageFor(it.id)) }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Cards are placed by position without a key. Because AssetCard keys its step on port and
        // asset id, a slot that now holds a different asset starts again at Idle.
        assets.forEach { AssetCard(port, it, files) }
        Text(
            stringResource(R.string.files_disclaimer),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun AssetCard(port: Port, asset: Asset, files: AssetFiles) {
    val context = LocalContext.current
    val installManager = rememberInstallManager()
    val scope = rememberCoroutineScope()
    // Keyed on port and asset id, so the step resets to Idle when either changes. It uses plain
    // remember, so the step lives only as long as this composition.
    var step by remember(port.id, asset.id) { mutableStateOf<AssetStep>(AssetStep.Idle) }

    // Runs a step's async work while showing Working, then shows its result.
    fun launchStep(block: suspend () -> AssetStep) {
        // Captured before switching to Working so the error fallback can return to it. The block
        // runs later, and reading step at that point would only give Working. Only a Ready
        // previous step is restored; any other previous step becomes Failed.
        val previous = step
        step = AssetStep.Working
        scope.launch {
            step =
                try {
                    block()
                } catch (e: CancellationException) {
                    // Cancellation, such as the scope leaving composition, is rethrown so the
                    // coroutine ends instead of being turned into Failed.
                    throw e
                } catch (_: Exception) {
                    // An error must not strand the card in Working; fall back to the previous
                    // Ready step so the user can retry, otherwise show Failed.
                    if (previous is AssetStep.Ready) previous else AssetStep.Failed
                }
        }
    }

    // A cancelled picker (null uri) leaves the step unchanged.
    val pickLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                // For example, an Unverifiable result shows the file as unverified with its
                // selectable sha1. The delivery button still appears, because any Ready step
                // counts as staged.
                launchStep {
                    when (val r = files.prepare(port, asset, uri)) {
                        is RomMatch.Accepted -> AssetStep.Ready(r.file, r.fileName, verified = true, sha1 = null)
                        is RomMatch.Unverifiable ->
                            AssetStep.Ready(r.file, r.fileName, verified = false, sha1 = r.sha1)
                        is RomMatch.WrongVersion -> AssetStep.WrongVersion(r.sha1)
                        is RomMatch.BadArchive -> AssetStep.BadArchive
                    }
                }
            }
        }
    // The suggested document name comes from launch(staged.fileName) in the delivery button below.
    val saveLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/octet-stream")
        ) { uri ->
            val ready = (step as? AssetStep.Ready) ?: (step as? AssetStep.Delivered)?.ready
            // step is read when the dialog returns, not when it opened. Both Ready and Delivered
            // yield a staged file, so the same file can be saved again after a delivery. A null
            // uri (dialog cancelled) or any other step does nothing.
            if (uri != null && ready != null) {
                launchStep {
                    // Delivered is only set if saveTo returns without throwing; a throw goes to
                    // the launchStep fallback instead.
                    files.saveTo(ready.file, uri)
                    AssetStep.Delivered(ready)
                }
            }
        }
    val folderLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
            val ready = (step as? AssetStep.Ready) ?: (step as? AssetStep.Delivered)?.ready
            if (uri != null && ready != null) {
                launchStep {
                    // The file name is passed separately because the tree uri identifies only the
                    // chosen folder.
                    files.saveToFolder(ready.file, ready.fileName, uri)
                    AssetStep.Delivered(ready)
                }
            }
        }

    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(asset.label, style = MaterialTheme.typography.titleSmall)

            // Manual assets show only their instructions: the step is not shown, no buttons
            // appear, and none of the launchers are reached.
            if (asset.manual) {
                asset.instructionsMd?.let {
                    Text(it.trim(), style = MaterialTheme.typography.bodySmall)
                }
            } else {
                when (val s = step) {
                    AssetStep.Idle -> {
                        Text(
                            stringResource(R.string.asset_pick_help),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        asset.instructionsMd?.let {
                            Text(it.trim(), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    AssetStep.Working -> {
                        Text(stringResource(R.string.asset_working))
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    is AssetStep.Ready -> {
                        // Only Accepted results arrive here with verified true. Unverifiable ones
                        // show the name without the green colour and, when present, the hash.
                        if (s.verified) {
                            Text(
                                stringResource(R.string.asset_verified, s.fileName),
                                color = OkGreen,
                            )
                        } else {
                            Text(stringResource(R.string.asset_unverifiable, s.fileName))
                            s.sha1?.let { Sha1(it) }
                        }
                        deliveryHint(asset)?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    is AssetStep.WrongVersion -> {
                        Text(
                            stringResource(R.string.asset_wrong_version),
                            color = MaterialTheme.colorScheme.error,
                        )
                        Sha1(s.sha1)
                    }
                    // zipOk picks the message: true gives asset_empty_zip and false gives
                    // asset_no_zip.
                    AssetStep.BadArchive -> Text(
                        stringResource(if (asset.zipOk) R.string.asset_empty_zip else R.string.asset_no_zip),
                        color = MaterialTheme.colorScheme.error,
                    )
                    AssetStep.Failed -> Text(
                        stringResource(R.string.asset_failed),
                        color = MaterialTheme.colorScheme.error,
                    )
                    is AssetStep.Delivered -> {
                        // Delivered keeps the Ready it came from, so its file name is shown and
                        // the delivery button stays available for another attempt.
                        Text(
                            stringResource(R.string.asset_delivered, s.ready.fileName),
                            color = OkGreen,
                        )
                        asset.instructionsMd?.let {
                            Text(it.trim(), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A file is staged (Ready, or Delivered after a save/share) — show its delivery
                    // action and demote "choose a file".
                    val staged = (step as? AssetStep.Ready) ?: (step as? AssetStep.Delivered)?.ready
                    // While Working, both buttons are disabled, so a second step cannot start
                    // while one runs.
                    val busy = step == AssetStep.Working
                    if (staged != null) {
                        // IN_APP_PICKER and SHARED_FOLDER only open a system dialog and finish in
                        // the launcher callbacks above, while INTENT does its whole work inside
                        // launchStep.
                        Button(
                            onClick = {
                                when (asset.delivery.mode) {
                                    DeliveryMode.IN_APP_PICKER -> saveLauncher.launch(staged.fileName)
                                    // The user picks the target folder.
                                    DeliveryMode.SHARED_FOLDER -> folderLauncher.launch(null)
                                    DeliveryMode.INTENT -> launchStep {
                                        val intent = files.shareIntent(
                                            port,
                                            staged.file,
                                            staged.fileName,
                                            installManager.packageName(port),
                                        )
                                        context.startSafely(intent)
                                        // Delivered is set once startSafely returns; no result
                                        // from the receiving app is awaited here.
                                        AssetStep.Delivered(staged)
                                    }
                                }
                            },
                            modifier = Modifier.focusRing(),
                            enabled = !busy,
                        ) {
                            Text(stringResource(deliverLabel(asset.delivery.mode)))
                        }
                    }
                    // Idle offers the first pick; every other step, errors and Working included,
                    // shows the label for choosing another file.
                    val pickLabel =
                        stringResource(
                            if (step == AssetStep.Idle) R.string.asset_pick
                            else R.string.asset_pick_other
                        )
                    val pick: () -> Unit = remember(pickLauncher) {
                        { pickLauncher.launch(arrayOf("*/*")) }
                    }
                    // With nothing staged, picking is the main action. Once a file is staged,
                    // picking becomes an outlined secondary button beside the delivery button.
                    if (staged == null) {
                        Button(onClick = pick, modifier = Modifier.focusRing(), enabled = !busy) {
                            Text(pickLabel)
                        }
                    } else {
                        OutlinedButton(onClick = pick, modifier = Modifier.focusRing(), enabled = !busy) {
                            Text(pickLabel)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the sha1 that Unverifiable and WrongVersion results carry.
 */
@Composable
private fun Sha1(value: String) {
    // Selectable so the hash can be copied.
    SelectionContainer {
        Text(
            stringResource(R.string.asset_sha1, value),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Returns null when there is nothing to add: always for INTENT, and for SHARED_FOLDER when the
 * delivery has no path. In those cases the Ready card shows no hint.
 */
@Composable
private fun deliveryHint(asset: Asset): String? = when (asset.delivery.mode) {
    DeliveryMode.IN_APP_PICKER -> stringResource(R.string.asset_hint_picker)
    DeliveryMode.SHARED_FOLDER -> asset.delivery.path?.let { stringResource(R.string.asset_hint_folder, it) }
    DeliveryMode.INTENT -> null
}

/**
 * Returns a string resource id rather than text, so it needs no composable context; the caller
 * resolves it with stringResource. The when covers all three modes with no else branch.
 */
private fun deliverLabel(mode: DeliveryMode): Int = when (mode) {
    DeliveryMode.IN_APP_PICKER -> R.string.asset_save
    DeliveryMode.SHARED_FOLDER -> R.string.asset_save_folder
    DeliveryMode.INTENT -> R.string.asset_send
}
