package io.github.obberel.recompa.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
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
