package io.github.obberel.recompa.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.IntSize

/**
 * Waits a single frame, then brings the focused row into view.
 */
internal suspend fun keepInViewAfterFrame(
    reveal: BringIntoViewRequester,
    margin: Float,
    size: MutableState<IntSize>,
) {
    // Only the frame wait matters; the frame time is ignored.
    withFrameNanos { }

    // Runs only after that frame has been produced, so changes applied in that frame come first.
    keepInViewShow(reveal, margin, size)
}
