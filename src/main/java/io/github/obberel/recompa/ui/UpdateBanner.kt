/*
 * Renders an update card that polls for a newer release and drives its installation. A
 * lifecycle-bound loop inside a LaunchedEffect stores the latest found release in remembered
 * state, and restarts whenever the lifecycle owner or the nightly credential changes. Once a
 * release exists and its tag is not the dismissed one, the install manager's phase for "recompa"
 * selects between a progress bar, status text and the action buttons. The release is turned into a
 * port with the "files" servers, and that port is what the install button passes to the install
 * manager.
 */
package io.github.obberel.recompa.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import io.github.obberel.recompa.R
import io.github.obberel.recompa.RecompaApplication
import io.github.obberel.recompa.core.update.AppRelease
import io.github.obberel.recompa.data.AppUpdater
import io.github.obberel.recompa.data.NightlyToken
import io.github.obberel.recompa.install.InstallPhase
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

/**
 * Interval between checks, converted to milliseconds at the delay, so 6 hours becomes 21,600,000
 * ms.
 */
private const val RECHECK_HOURS = 6L

/**
 * Shows a dismissible "update available" card when a newer release exists. Checks when started and every
 * [RECHECK_HOURS] while the lifecycle stays started.
 *
 * Dismissing hides the card for that release; it returns when a newer one is published.
 */
@Composable
fun UpdateBanner(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val installs = rememberInstallManager()
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Last release a check returned. It stays null until one succeeds, and a null result leaves
    // the previous value in place, so a failed recheck does not hide the card.
    var release by remember { mutableStateOf<AppRelease?>(null) }
    // Tag of the release set aside with the later button. It is held only by remember, so it lasts
    // while this composable stays in composition.
    var dismissed by remember { mutableStateOf<String?>(null) }

    // Re-check when the nightly credential changes.
    val nightly by remember(context) { NightlyToken.flow(context) }.collectAsStateWithLifecycle()

    // Keying on nightly cancels the running loop and starts a fresh one, so a changed credential
    // triggers an immediate check instead of waiting out the delay.
    LaunchedEffect(lifecycle, nightly) {
        // The block is cancelled when the lifecycle drops below STARTED and rerun from the top on
        // restart, so each return to the foreground checks at once.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            val checker = AppUpdater(context.applicationContext)
            while (true) {
                checker.check()?.let { release = it }
                delay(TimeUnit.HOURS.toMillis(RECHECK_HOURS))
            }
        }
    }

    // Nothing is drawn until a release has been found; returning early from the composable skips
    // all of the UI below.
    val available = release ?: return
    // Only the exact dismissed tag is suppressed, so a release with a different tag shows the card
    // again.
    if (available.tag == dismissed) return

    // A missing "recompa" entry counts as Idle, which leaves the install button enabled.
    val phase =
        installs.phases.collectAsStateWithLifecycle().value["recompa"] ?: InstallPhase.Idle

    val servers = remember { (context.applicationContext as RecompaApplication).prefs.servers("files") }
    // Recomputed only when the release or the server list changes.
    val port = remember(available, servers) {
        AppUpdater.asPort(available, context.packageName, servers)
    }

    Card(modifier = modifier.padding(16.dp).widthIn(max = 480.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                stringResource(R.string.update_available, available.version),
                style = MaterialTheme.typography.titleSmall,
            )

            // Every in-flight phase shows an indeterminate bar instead of status text.
            if (phase is InstallPhase.Downloading || phase == InstallPhase.Verifying ||
                phase == InstallPhase.Installing || phase == InstallPhase.AwaitingUser
            ) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            } else {
                when (phase) {
                    is InstallPhase.Failed -> {
                        Text(errorText(phase.error), color = MaterialTheme.colorScheme.error)
                        Text(
                            stringResource(R.string.update_failed_hint),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // After a failure, the apkUrl can be opened directly in a browser as a
                        // fallback.
                        TextButton(onClick = { context.startSafely(Intent(Intent.ACTION_VIEW, Uri.parse(available.apkUrl))) }) {
                            UpdateBannerSingletons.downloadWeb(this)
                        }
                    }
                    is InstallPhase.Paused -> Text(stringResource(R.string.phase_paused))
                    InstallPhase.NeedsPermission -> Text(stringResource(R.string.needs_permission))
                    InstallPhase.Idle, is InstallPhase.Downloading, InstallPhase.Verifying,
                    InstallPhase.Installing, InstallPhase.AwaitingUser -> Unit
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (phase == InstallPhase.NeedsPermission) {
                    Button(onClick = {
                        context.startSafely(installs.unknownSourcesSettingsIntent())
                        installs.dismiss("recompa")
                    }) { UpdateBannerSingletons.openSettings(this) }
                } else {
                    // Enabled only when Idle, Failed or Paused, so no second install starts while
                    // one is running. The port must have at least one fork, or first() throws.
                    Button(
                        onClick = { installs.install(port, port.forks.first()) },
                        enabled = phase == InstallPhase.Idle || phase is InstallPhase.Failed || phase is InstallPhase.Paused,
                    ) {
                        UpdateBannerSingletons.install(this)
                    }
                }
                // On the next recomposition the tag check returns early, hiding the card while
                // checks keep updating the release.
                TextButton(onClick = { dismissed = available.tag }) {
                    UpdateBannerSingletons.later(this)
                }
            }
        }
    }
}
