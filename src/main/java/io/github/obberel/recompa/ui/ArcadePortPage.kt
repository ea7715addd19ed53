package io.github.obberel.recompa.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.github.obberel.recompa.ui.theme.LocalPalette

/** The detail page of the arcade style: the list page's column over the synthwave backdrop, neon headings. */
@Composable
fun ArcadePortPage(item: PortItem, chrome: @Composable () -> Unit) {
    val palette = LocalPalette.current
    PortPageColumn(item, chrome, background = synthwaveBackgroundSkin) { title ->
        Text("\u25B6 ${title.uppercase()}", style = MaterialTheme.typography.titleMedium, color = palette.secondary)
    }
}
