package io.github.obberel.recompa.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Resolves each grid item's span from the base [span] lambda. */
class GridItemSpanByIndex(
    private val span: (LazyGridItemSpanScope, PortItem) -> GridItemSpan,
    private val items: List<PortItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Adapts an item-based span lambda to the grid's index callback; index must be below
     * items.size or the lookup throws.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
