package io.github.obberel.recompa.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize

/**
 * Brings the focused row into view without waiting for a frame.
 */
internal suspend fun keepInViewNow(
    reveal: BringIntoViewRequester,
    margin: Float,
    size: MutableState<IntSize>,
) {
    // Same call as keepInViewAfterFrame, but with no frame wait before it.
    keepInViewShow(reveal, margin, size)
}

/**
 * Brings the row into view widened by [margin] on each side; before its first layout, when its
 * [size] is still unknown, the whole row with no margin.
 */
internal suspend fun keepInViewShow(reveal: BringIntoViewRequester, margin: Float, size: MutableState<IntSize>) {
    if (size.value == IntSize.Zero) reveal.bringIntoView()
    else reveal.bringIntoView(Rect(-margin, 0f, size.value.width + margin, size.value.height.toFloat()))
}
