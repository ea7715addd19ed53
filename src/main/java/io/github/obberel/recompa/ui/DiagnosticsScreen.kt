/*
 * Shows a screen of device and app facts as label and value rows, with a title and back button
 * above them. The rows come from diagnostics, which reads the package manager, Build, the user
 * preferences and the install manager. DiagnosticsScreen remembers that list and gives the same
 * list to the copy action, so the clipboard text always matches the rows on screen. Tapping any
 * row copies every row, not only the one tapped.
 */
package io.github.obberel.recompa.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import io.github.obberel.recompa.R
import io.github.obberel.recompa.core.net.Servers
import io.github.obberel.recompa.data.AndroidDevice
import io.github.obberel.recompa.data.UserPrefs
import io.github.obberel.recompa.install.InstallManager

/** Facts about this device and app for bug reports; tapping them copies them all. */
@Composable
fun DiagnosticsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = rememberUserPrefs()
    val manager = rememberInstallManager()
    // The first locale's tag, such as en-US, is the only remember key. The rows are rebuilt when
    // the language changes, but the other values are read once while the screen stays composed.
    val language = LocalConfiguration.current.locales.get(0).toLanguageTag()
    val lines = remember(language) { diagnostics(context, prefs, manager, language) }
    // Resolved here because the copy lambda runs in a click handler, outside composition, where
    // stringResource can't be called.
    val copied = stringResource(R.string.copied)
    // Each pair becomes one line, so a row Language with value en-US copies as "Language: en-US".
    val copy = {
        val text = lines.joinToString("\n") { (key, value) -> "$key: $value" }
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.diagnostics_title), text))
        Toast.makeText(context, copied, Toast.LENGTH_SHORT).show()
    }
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all the width the button leaves, which pushes the back
            // button to the end of the row.
            Box(Modifier.weight(1f)) {
                ProvideTextStyle(MaterialTheme.typography.headlineSmall) { DiagnosticsSingletons.title() }
            }
            TextButton(onClick = onBack, modifier = Modifier.focusRing(), content = DiagnosticsSingletons.back)
        }
        LazyColumn(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The help text is the first list item, so it scrolls away with the rows.
            item(content = DiagnosticsSingletons.help)
            items(lines) { (key, value) ->
                Column(Modifier.fillMaxWidth().focusRing().clickable(onClick = copy).padding(vertical = 4.dp)) {
                    Text(key, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(value, style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace))
                }
            }
        }
    }
}

private fun diagnostics(context: Context, prefs: UserPrefs, manager: InstallManager, language: String): List<Pair<String, String>> {
    // A failed lookup or a missing versionName gives null, and orEmpty then leaves only the
    // package name on the App line.
    val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
    // The seven fixed pairs come first, then one Servers line for each entry of Servers.KINDS in
    // its order, each listing that kind's servers joined by commas.
    return listOf(
        "App" to "${context.packageName} ${version.orEmpty()}",
        "Android" to "${AndroidDevice.versionName(Build.VERSION.SDK_INT)} (API ${Build.VERSION.SDK_INT})",
        "Device" to AndroidDevice.modelName(),
        "ABIs" to Build.SUPPORTED_ABIS.joinToString(),
        "Language" to language,
        "Style" to prefs.style.value.id,
        "Install permission" to manager.canInstall().toString(),
    ) + Servers.KINDS.map { "Servers ($it)" to prefs.servers(it).joinToString(", ") }
}
