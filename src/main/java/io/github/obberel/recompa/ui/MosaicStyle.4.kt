package io.github.obberel.recompa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private val TileGap = 8.dp

@Composable
private fun MenuEntry(
    label: String,
    nav: String,
    interactive: Boolean,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onClick: () -> Unit,
) {
    // Transparent clickable row styled as an index entry; `interactive = false`
    // only fades the label instead of disabling the row, so it stays focusable
    // and clickable.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // The row sets indication to null, so this tint is the only focus feedback.
    val bg = if (focused) Color.White.copy(alpha = 0.1f) else Color.Transparent
    Column(
        modifier = modifier
            .background(bg)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Focus overrides the fade, so a focused non-interactive entry still shows at full white.
        Text(
            label, color = if (interactive || focused) Color.White
                           else Color.White.copy(alpha = 0.35f),
            style = MaterialTheme.typography.headlineSmall
                .copy(fontWeight = FontWeight.Bold),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Text(nav, color = Color.White.copy(alpha = 0.45f),
            style = MaterialTheme.typography.labelMedium)
    }
}

// ———— Portrait mosaic ————
//
// Layout is a virtualized LazyColumn: only onscreen items are composed.

@Composable
private fun PortraitMosaic(
    ui: LibraryUi,
    modifier: Modifier = Modifier,
) {
    // In map mode, items without a coverPath are left out of the cells.
    val renderable = if (ui.showMap) ui.items.filter { it.coverPath != null } else ui.items
    // Cells are recomputed only when ui or renderable changes by equality.
    val cells = remember(ui, renderable) { ui.portraitCells(renderable) }
    val listState = rememberLazyListState()
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // 4 tiles across the padded column.
        val tileW = (maxWidth - 40.dp - TileGap * 3) / 4   // 20dp padding each side

        // Start and end padding must add up to the 40dp subtracted for tileW. For example, a 400dp
        // width gives (400 - 40 - 24) / 4 = 84dp tiles.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(TileGap),
        ) {
            item(key = "counters") { Counters(ui, tileW) }
            // This checks the unfiltered ui.items, so the empty state is skipped when items exist
            // but none have a cover in map mode.
            if (ui.items.isEmpty()) {
                // The empty state is sized to two tile heights.
                item(key = "empty") { ui.EmptyState(Modifier.height(tileW * 2)) }
            }
            // Keys come from position, not content, so per-item state stays with an index when
            // cells shift.
            itemsIndexed(cells, key = { i, _ -> "block$i" }) { i, _ ->
                BlockItem(cells, ui, tileW, i)
            }
        }
    }
}
