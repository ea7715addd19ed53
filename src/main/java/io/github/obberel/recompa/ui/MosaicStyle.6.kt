package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacamento tra i tile del mosaico. */
private val TileGap = 8.dp

/**
 * Struttura a blocchi del mosaico.
 *
 * Il primo item è un tile grande (alto due righe), affiancato da una griglia
 * di [columns] colonne con gli item restanti.
 * [flip] = true → tile grande a destra · false → a sinistra.
 */
@Composable
private fun Block(ui: LibraryUi, items: List<PortItem>, tileSize: Dp, flip: Boolean, columns: Int) {
    // first() throws on an empty list, so every block needs at least one item.
    val loud = items.first()
    val rest = items.drop(1)

    // The height fits exactly two tile rows plus one gap; at 100dp tiles that is 208dp, so only
    // two grid rows fit.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(tileSize * 2 + TileGap),
        horizontalArrangement = Arrangement.spacedBy(TileGap),
        verticalAlignment = Alignment.Top
    ) {
        // grande
        if (!flip) {
            // Spans two tiles plus the gap so its edges line up with the grid; at 100dp it is
            // 208dp.
            Tile(ui, loud, Modifier.width(tileSize * 2 + TileGap).fillMaxHeight(), true)
        }

        // griglia circostante
        Column(
            modifier = Modifier.width(tileSize * columns + TileGap * (columns - 1)),
            verticalArrangement = Arrangement.spacedBy(TileGap),
            horizontalAlignment = Alignment.Start
        ) {
            // columns must be positive; a short last chunk stays left-aligned.
            rest.chunked(columns).forEach { chunk ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(TileGap),
                    verticalAlignment = Alignment.Top
                ) {
                    chunk.forEach { tile ->
                        Tile(ui, tile, Modifier.size(tileSize), false)
                    }
                }
            }
        }

        // grande, a destra
        if (flip) {
            // Emitted after the grid so it lands at the right end.
            Tile(ui, loud, Modifier.width(tileSize * 2 + TileGap).fillMaxHeight(), true)
        }
    }
}
