/*
 * Acts as a Boolean flow collector that ignores the emitted value. After a touch, it selects the
 * visible item whose centre lies nearest the viewport centre.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

/**
 * After a user touch, selects the visible item nearest the viewport centre, unless it is already
 * the selected one.
 */
internal class CenterItemSelector(
    private val listState: LazyListState,
    private val touched: MutableState<Boolean>,
    private val currentUi: State<LibraryUi>,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // Clearing the flag first means one touch gives at most one selection.
        if (!touched.value) return
        touched.value = false
        val layout = listState.layoutInfo
        // For example, offsets 0 and 800 give 400; each item's centre is its offset plus half its
        // size.
        val center = (layout.viewportStartOffset + layout.viewportEndOffset) / 2
        val nearest =
            layout.visibleItemsInfo.minByOrNull { abs(it.offset + it.size / 2 - center) }
                ?: return
        val item = currentUi.value.items.getOrNull(nearest.index)
        if (item != null && item != currentUi.value.selected) currentUi.value.onSelect(item)
    }
}
