package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Renders one grid item by index as a full-width tile, highlighted when it is [selected].
 */
class GridItemContent(
    private val items: List<PortItem>,
    private val ui: LibraryUi,
    private val selected: PortItem?,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // index must be below items.size, so items has to be the list the grid counted.
        val item = items[index]
        // Grid tiles always pass false for the third flag; selection uses PortItem's equals.
        ShelfTile(ui, item, false, item == selected, Modifier.fillMaxWidth())
    }
}
