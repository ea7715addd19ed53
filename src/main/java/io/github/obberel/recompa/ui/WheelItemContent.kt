/*
 * Renders the cover at a lazy-list index and passes WheelCover its absolute distance from the
 * selected index.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlin.math.abs

/** Draws one wheel cover, passing its distance from the selected index. */
internal class WheelItemContent(
    private val items: List<PortItem>,
    private val ui: LibraryUi,
    private val scale: Float,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // For example, index 7 with selectedIndex 5 gives centerDistance 2, and so does index 3.
        WheelCover(
            ui = ui,
            item = item,
            centerDistance = abs(index - ui.selectedIndex),
            scale = scale,
        )
    }
}
