package io.github.obberel.recompa.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester

// Scrolls a top bar chip into view through its requester.
internal suspend fun revealChip(reveal: BringIntoViewRequester) {
    // Suspends until the scroll completes, so code after this call runs once the chip is visible.
    reveal.bringIntoView()
}
