package io.github.obberel.recompa.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.obberel.recompa.R
import io.github.obberel.recompa.install.InstallManager

private const val PREFS = "welcome"
private const val SEEN = "seen"

/** Whether the welcome dialog has already been closed on this device. */
fun welcomeSeen(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(SEEN, false)

/**
 * Whether the welcome dialog should be shown right now (until it has been closed once). Evaluated
 * once per context and held, so it never reappears mid-session.
 */
@Composable
fun rememberWelcomeDue(): Boolean {
    val context = LocalContext.current
    return remember(context) { !welcomeSeen(context) }
}

/**
 * One-time intro shown on the first launch. When the install permission hasn't been granted yet,
 * it also offers to open the matching settings screen.
 */
@Composable
fun WelcomeDialog(due: Boolean, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val installManager = rememberInstallManager()
    val prefs = remember { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    // The remembered values are created before this return, so they keep their place in
    // composition whether or not the dialog is due.
    if (!due) return

    fun close() {
        // Every way out (outside tap, back, OK, Later, Settings) comes through here, so the dialog
        // is marked seen however it closes.
        prefs.edit().putBoolean(SEEN, true).apply()
        // The seen flag does not hide the dialog this session, because the due flag is held, so
        // the caller must stop showing it.
        onDismiss()
    }

    AlertDialog(
        onDismissRequest = ::close,
        title = WelcomeDialogSingletons.title,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.welcome_what))
                Text(stringResource(R.string.welcome_files))
                if (!installManager.canInstall()) {
                    Text(stringResource(R.string.welcome_permission))
                }
            }
        },
        confirmButton = {
            if (installManager.canInstall()) {
                TextButton(onClick = ::close) { WelcomeDialogSingletons.start(this) }
            } else {
                // Opening settings also counts as closing, so the dialog is not offered again even
                // if permission is still refused.
                TextButton(onClick = {
                    context.startSafely(installManager.unknownSourcesSettingsIntent())
                    close()
                }) { WelcomeDialogSingletons.openSettings(this) }
            }
        },
        dismissButton = if (installManager.canInstall()) {
            // With install permission granted, OK is the only button.
            null
        } else {
            { TextButton(onClick = ::close) { WelcomeDialogSingletons.later(this) } }
        },
    )
}
