/*
 * Renders one Compose row of a downloads list for an item id. It reads that id's install phase
 * from a shared phase map and shows the label, the phase text, buttons for that phase and a
 * progress bar. Each button's handler comes from a top-level factory that wraps one InstallManager
 * call (pause, cancel, resume or dismiss) in rowAction. After the call, rowAction stamps touchedAt
 * with SystemClock.uptimeMillis and calls screen.refocusLibrary. The list calls invoke once per
 * lazy index, and every row shares the same manager, screen and touchedAt.
 */
package io.github.obberel.recompa.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.obberel.recompa.display.SecondScreen
import io.github.obberel.recompa.install.InstallManager
import io.github.obberel.recompa.install.InstallPhase

/** One row of the downloads list: label, phase text, actions for the phase and a progress bar. */
internal class SecondScreenDownloadsItem(
    private val items: List<String>,
    private val phases: State<Map<String, InstallPhase>>,
    private val screen: SecondScreen,
    private val manager: InstallManager,
    private val touchedAt: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, otherwise this throws, so the lazy list's item count
        // has to come from this same list.
        val id = items[i]
        // Reading phases.value during composition subscribes the row, so any change to the map
        // recomposes it. An id missing from the map counts as Idle, which gets no buttons and no
        // bar.
        val phase = phases.value[id] ?: InstallPhase.Idle
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text column only the width the buttons leave over, and both
                // texts cut to one ellipsized line instead of pushing the buttons out.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = manager.label(id),
                        style = MaterialTheme.typography.bodyLarge,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        text = phaseText(phase),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (phase is InstallPhase.Failed) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // Downloading offers pause, Paused offers cancel and resume, and Failed offers
                // dismiss. Any other phase shows no buttons.
                when (phase) {
                    is InstallPhase.Downloading -> OutlinedButton(
                        onClick = downloadingAction(manager, id, screen, touchedAt),
                    ) { downloadingLabel() }
                    is InstallPhase.Paused -> {
                        // Declared first, so the cancel text button sits to the left of the filled
                        // resume button.
                        TextButton(
                            onClick = pausedTextAction(manager, id, screen, touchedAt),
                        ) { pausedTextLabel() }
                        Button(
                            onClick = pausedButtonAction(manager, id, screen, touchedAt),
                        ) { pausedButtonLabel() }
                    }
                    is InstallPhase.Failed -> TextButton(
                        onClick = failedAction(manager, id, screen, touchedAt),
                    ) { failedLabel() }
                    else -> Unit
                }
            }
            // Downloading with a known progress draws a determinate bar, and with null progress an
            // indeterminate one. Paused with null progress draws nothing. Verifying and Installing
            // always draw an indeterminate bar.
            when (phase) {
                is InstallPhase.Downloading -> phase.progress?.let { p ->
                    LinearProgressIndicator(
                        progress = { p },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } ?: LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                is InstallPhase.Paused -> phase.progress?.let { p ->
                    LinearProgressIndicator(
                        progress = { p },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                is InstallPhase.Verifying, InstallPhase.Installing ->
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                else -> Unit
            }
        }
    }
}

/** Builds a row action that runs [act] on the download, then restarts the auto-close timer and hands focus back. */
private fun rowAction(
    screen: SecondScreen,
    touchedAt: MutableLongState,
    act: () -> Unit,
): () -> Unit = {
    act()
    touchedAt.longValue = SystemClock.uptimeMillis()
    screen.refocusLibrary()
}

/**
 * The id is captured when the row composes, and the handler calls pause before the timestamp and
 * refocus.
 */
internal fun downloadingAction(manager: InstallManager, id: String, screen: SecondScreen, touchedAt: MutableLongState) =
    rowAction(screen, touchedAt) { manager.pause(id) }

/**
 * Cancel on a paused row, with the same touch and refocus afterwards.
 */
internal fun pausedTextAction(manager: InstallManager, id: String, screen: SecondScreen, touchedAt: MutableLongState) =
    rowAction(screen, touchedAt) { manager.cancelDownload(id) }

/**
 * Resume on a paused row.
 */
internal fun pausedButtonAction(manager: InstallManager, id: String, screen: SecondScreen, touchedAt: MutableLongState) =
    rowAction(screen, touchedAt) { manager.resume(id) }

/**
 * Dismiss on a failed row.
 */
internal fun failedAction(manager: InstallManager, id: String, screen: SecondScreen, touchedAt: MutableLongState) =
    rowAction(screen, touchedAt) { manager.dismiss(id) }
