/*
 * Renders one library grid cell, looking up status, favorite and new flags by the item's port id
 * and passing them to Poster.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyGridItemScope.LibraryItemContent(
    index: Int,
    items: List<PortItem>,
    ui: LibraryUi,
    selected: PortItem?,
) {
    val item = items[index]
    val status = ui.statuses[item.port.id]
    val isFav = item.port.id in ui.favorites
    val isNew = item.port.id in ui.newIds
    // Keyed on ui and item, so each lambda stays the same until either changes.
    val onOpen = remember(ui, item) { { ui.onOpen(item) } }
    val onSelect = remember(ui, item) { { ui.onSelect(item) } }
    // Only the item equal to selected receives ui.focusTarget; all others get null.
    Poster(
        port = item,
        status = status,
        isFavorite = isFav,
        isNew = isNew,
        onClick = onOpen,
        onSelect = onSelect,
        focusTarget = if (item == selected) ui.focusTarget else null,
    )
}
