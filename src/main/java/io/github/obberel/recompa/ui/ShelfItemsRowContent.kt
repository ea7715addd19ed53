package io.github.obberel.recompa.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

/** Row contents for a shelf. The keyboard selection ([selected]) is only
 *  highlighted in the Home browse mode. */
internal class ShelfItemsRowContent(
    private val shelf: Shelf,
    private val ui: LibraryUi,
    private val isHome: Boolean,
    private val selected: PortItem?,
) : (LazyListScope) -> Unit {
    /**
     * Keys come from port.id, so two items in one shelf with the same id make the lazy row fail.
     */
    override fun invoke(scope: LazyListScope): Unit =
        scope.items(shelf.items, key = { it.port.id }) {
            // Only the "installed" shelf sets the tile's third flag, and selection is highlighted
            // only in Home.
            ShelfTile(ui, it, shelf.key == "installed", isHome && it == selected)
        }
}
