/*
 * Renders a port's detail page as one vertically scrolling column. ListPortPage gives
 * PortPageColumn a night-colored backdrop and a heading made of a faint divider and an accent
 * title. PortPageColumn lays out the caller's chrome, then the port's title, game, stats, actions
 * and description, then every tab from portTabs one after another, each under that heading.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.obberel.recompa.R
import io.github.obberel.recompa.ui.theme.LocalPalette

/** The detail page of the list style: one plain column, every tab under its own heading. */
@Composable
fun ListPortPage(item: PortItem, chrome: @Composable () -> Unit) {
    val palette = LocalPalette.current
    // matchParentSize makes the backdrop cover the whole Box without taking part in measuring it.
    PortPageColumn(item, chrome, background = { Box(Modifier.matchParentSize().background(palette.night)) }) { title ->
        HorizontalDivider(color = palette.muted.copy(alpha = 0.25f))
        Text(title, style = MaterialTheme.typography.titleMedium, color = palette.accent)
    }
}

/**
 * Shared body of the single-column port pages: the chrome, title, facts, actions and
 * description, then each tab's content under [heading], over [background].
 */
@Composable
internal fun PortPageColumn(
    item: PortItem,
    chrome: @Composable () -> Unit,
    background: @Composable BoxScope.() -> Unit,
    heading: @Composable (String) -> Unit,
) {
    val port = item.port
    val scroll = rememberScrollState()
    val tabs = portTabs(item, 120.dp)
    // The background is drawn first, so it stays behind the column and does not scroll with it.
    Box(Modifier.fillMaxSize()) {
        background()
        // verticalScroll comes before the insets and padding, so those paddings scroll with the
        // content rather than staying fixed at the edges.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .dpadScroll(scroll)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = 20.dp, vertical = 12.dp)
                .widthIn(max = 880.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            chrome()
            PortTitle(port, 56.dp, MaterialTheme.typography.headlineSmall)
            // The game name fills the placeholder of the original_game string.
            Text(
                stringResource(R.string.original_game, port.game),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            PortStats(item)
            PortActions(item)
            // A null description adds no text and no extra spacing slot.
            port.description?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
            // All tabs are shown at once, in portTabs order, each heading followed by its content
            // spaced 4dp apart.
            tabs.forEach { tab ->
                heading(tab.title)
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { tab.content() }
            }
        }
    }
}
