package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A single shelf: its title and item count above a horizontal row of its
 * items. Each shelf keeps its own `LazyListState` in [rowStates], keyed by
 * the shelf key, so the row's scroll position survives recomposition.
 */
@Composable
internal fun LazyItemScope.ShelvesLibraryItem(
    items: List<Shelf>,
    shelves: List<Shelf>,
    home: Int,
    rowStates: MutableMap<String, LazyListState>,
    ui: LibraryUi,
    selected: PortItem?,
    i: Int,
) {
    val shelf = items[i]
    // Home is looked up in shelves, not items, so the index of this shelf in items does not
    // matter. A shelf missing from shelves gives -1, which counts as home only when home is -1.
    val isHome = shelves.indexOf(shelf) == home

    Column {
        Row(
            verticalAlignment = Alignment.Bottom,
            modifier = Modifier.padding(start = 28.dp, bottom = 6.dp),
        ) {
            Text(shelf.title, color = Color.White, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.width(8.dp))
            Text(
                shelf.items.size.toString(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // The state lives in the caller's map under shelf.key, so the scroll position follows the
        // shelf even when its index changes. Entries are never removed here.
        val rowState = rowStates.getOrPut(shelf.key) { LazyListState() }
        // The row content is rebuilt only when one of these four keys changes.
        val content = remember(shelf, ui, isHome, selected) {
            shelfItemsContent(shelf, ui, isHome, selected)
        }
        LazyRow(
            state = rowState,
            contentPadding = PaddingValues(horizontal = 28.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/** The row content of [shelf]; the selection is highlighted only on the [isHome] shelf. */
internal fun shelfItemsContent(shelf: Shelf, ui: LibraryUi, isHome: Boolean, selected: PortItem?): LazyListScope.() -> Unit =
    ShelfItemsRowContent(shelf, ui, isHome, selected)::invoke

/** Shelf [index] of [shelves]; the shelf holding the selection ([selectedShelf]) is its home. */
@Composable
internal fun LazyItemScope.shelfRow(
    shelves: List<Shelf>,
    index: Int,
    selectedShelf: Int,
    rowStates: MutableMap<String, LazyListState>,
    ui: LibraryUi,
    selected: PortItem?,
) = ShelvesLibraryItem(shelves, shelves, selectedShelf, rowStates, ui, selected, index)
