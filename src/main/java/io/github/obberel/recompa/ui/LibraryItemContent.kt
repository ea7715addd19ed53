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
    val p = items[index]
    // Null when no status is stored for this port id.
    val status = ui.statuses[p.port.id]
    val isFav = p.port.id in ui.favorites
    val isNew = p.port.id in ui.newIds
    // Remembered per ui and item so the lambdas keep identity across recompositions.
    val onOpen = remember(ui, p) { { ui.onOpen(p) } }
    val onSelect = remember(ui, p) { { ui.onSelect(p) } }
    // Only the selected item receives the focus target; others get null.
    Poster(
        port = p,
        status = status,
        isFavorite = isFav,
        isNew = isNew,
        onClick = onOpen,
        onFavorite = onSelect,
        focusTarget = if (p == selected) ui.focusTarget else null,
    )
}
