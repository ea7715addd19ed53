package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val TileGap = 8.dp

/**
 * Visual summary of a [LibraryUi] (Mosaic theme).
 */
@Composable
fun MosaicLibrary(ui: LibraryUi, modifier: Modifier = Modifier) {
    val listState = rememberLazyListState()

    // groupBy keeps layers in order of their first item, so blocks follow that order.
    val blocks = ui.items
        .groupBy { it.layer }
        .entries
        .flatMap { (layer, items) -> layerBlocks(layer, items) }

    BoxWithConstraints(modifier) {
        val margin = 20.dp
        // With maxWidth 380dp the tile unit is (380 − 20 − 5 × 8) / 6 ≈ 53.3dp.
        val columns = 6
        // Width of one tile column: six columns separated by TileGap, minus the end margin.
        val unit = (maxWidth - margin - TileGap * (columns - 1)) / columns

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(
                top = 4.dp,
                end = margin,
                bottom = margin
            ),
            verticalArrangement = Arrangement.spacedBy(TileGap)
        ) {
            item(key = "counters") { Counters(ui, unit) }

            // The counters row still shows above this two-unit-high empty placeholder.
            if (ui.items.isEmpty()) {
                item(key = "empty") { ui.emptyState(Modifier.height(unit * 2)) }
            }

            // A block spanning n rows is n units tall plus the n-1 gaps between them, so it lines
            // up with single-row tiles; rowSpan 2 gives 2 × unit + 8dp.
            itemsIndexed(blocks, key = { i, _ -> "block$i" }) { i, block ->
                val height = unit * block.section.rowSpan + TileGap * (block.section.rowSpan - 1)
                ThemedLayoutSlot(
                    block = block,
                    section = block.section,
                    ui = ui,
                    unit = unit,
                    height = height
                )
            }
        }
    }
}
