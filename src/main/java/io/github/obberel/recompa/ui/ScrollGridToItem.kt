package io.github.obberel.recompa.ui

import androidx.compose.foundation.lazy.grid.LazyGridState

// Scroll the library grid so the item at [index] is visible.
private suspend fun scrollGridToItem(gridState: LazyGridState, index: Int) {
    // Jumps without animation, unlike revealPlatformItem, which animates.
    gridState.scrollToItem(index)
}
