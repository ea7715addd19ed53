/*
 * Two Compose dialogs for linking an installed app. The picker loads candidates from the manager
 * off the main thread and shows a loading, empty or scrollable list state. Tapping a row passes
 * that candidate to the caller. The mismatch dialog lets the caller ask for confirmation of a
 * questionable pick: the user either links anyway or backs out through the same dismiss path used
 * for outside taps.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import io.github.obberel.recompa.R
import io.github.obberel.recompa.install.InstallManager
import io.github.obberel.recompa.install.LinkCandidate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lists the apps returned by [InstallManager.linkCandidates].
 * Tapping one calls [onPick] with that app.
 */
@Composable
fun LinkPickerDialog(
    manager: InstallManager,
    onPick: (LinkCandidate) -> Unit,
    onDismiss: () -> Unit,
) {
    // null = still loading; a list once loaded. The query runs on the IO dispatcher.
    val candidates = remember { mutableStateOf<List<LinkCandidate>?>(null) }
    // Keyed on manager, so the query reruns only when a different manager is passed, not on every
    // recomposition. Writing the result into the state moves the UI from the loading text to the
    // list or the empty text.
    LaunchedEffect(manager) {
        candidates.value = withContext(Dispatchers.IO) { manager.linkCandidates() }
    }
    // The confirm slot is empty, so the dialog offers only cancel, outside dismissal or a tap on a
    // row. Nothing here closes it after a pick, so hiding it is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.focusRing()) { LinkDialogSingletons.cancel(this) }
        },
        title = LinkDialogSingletons.title,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.link_help), style = MaterialTheme.typography.bodySmall)
                // A null value means loading and an empty list means no matches; these two are
                // shown differently, and only a non-empty list gets a LazyColumn.
                when (val list = candidates.value) {
                    null -> Text(stringResource(R.string.loading_apps))
                    else -> if (list.isEmpty()) {
                        Text(stringResource(R.string.link_empty))
                    } else {
                        // Caps the list at 360dp so a long list scrolls inside the dialog instead
                        // of stretching it.
                        LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                            // Lazy list keys must be unique, so two candidates with the same
                            // packageName would fail here. Stable keys keep each row's identity
                            // across updates.
                            items(list, key = { it.packageName }) { candidate ->
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .focusRing(RoundedCornerShape(8.dp))
                                        .clickable { onPick(candidate) }
                                        .padding(horizontal = 8.dp, vertical = 10.dp),
                                ) {
                                    // The label is shown above the package name, so apps with the
                                    // same label can still be told apart.
                                    Text(candidate.label, style = MaterialTheme.typography.titleSmall)
                                    Text(
                                        candidate.packageName,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Warns that the picked [app] may not belong to [portName]. The user can still
 * link it via [onLinkAnyway], or go back and pick a different one via [onDismiss].
 */
@Composable
fun LinkMismatchDialog(
    app: LinkCandidate,
    portName: String,
    onLinkAnyway: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Cancel sits in the confirm slot and link-anyway in the dismiss slot, which makes backing out
    // the primary action. Both cancel and outside dismissal call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.focusRing()) { LinkDialogSingletons.cancelMismatch(this) }
        },
        dismissButton = {
            TextButton(onClick = onLinkAnyway, modifier = Modifier.focusRing()) { LinkDialogSingletons.linkAnyway(this) }
        },
        title = LinkDialogSingletons.mismatchTitle,
        text = { Text(stringResource(R.string.link_mismatch, app.label, portName)) },
    )
}
