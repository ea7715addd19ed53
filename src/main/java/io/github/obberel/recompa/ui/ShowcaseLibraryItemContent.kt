/*
 * Renders one lazy-list row by looking up the item at its index and passing it to Case with the
 * shared UI state, list state and width.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

internal class ShowcaseLibraryItemContent(
    private val items: List<PortItem>,
    private val ui: LibraryUi,
    private val listState: LazyListState,
    private val caseWidth: Dp,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        Case(ui, item, index, listState, caseWidth)
    }
}
