/*
 * After a touch, snaps the selection to the list item nearest the viewport centre, then moves
 * focus there one frame later.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

internal class ShowcaseLibraryCollector(
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val touched: MutableState<Boolean>,
    private val currentUi: State<LibraryUi>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The emitted value is ignored; the touch flag is cleared first so each touch is handled
        // once.
        if (!touched.value) return
        touched.value = false

        val lay = listState.layoutInfo
        val vpCenter = (lay.viewportStartOffset + lay.viewportEndOffset) / 2
        // Example: a viewport of 0..1000 has its centre at 500, and an item at offset 400 with
        // size 200 is centred at 500, so it wins; with no visible items nothing happens.
        val center = lay.visibleItemsInfo.minByOrNull {
            abs(it.offset + it.size / 2 - vpCenter)
        } ?: return

        val targetItem = currentUi.value.items.getOrNull(center.index) ?: return
        if (targetItem != currentUi.value.selected) {
            currentUi.value.onSelect(targetItem)
        }

        // Wait one frame, then move focus onto the current focus target.
        withFrameNanos { }
        // Any exception from requestFocus is swallowed so emission continues.
        runCatching { currentUi.value.focusTarget.requestFocus() }
    }
}
