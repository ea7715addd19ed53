/*
 * Animates the list to bring item index-1 to the start, clamped at 0.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.lazy.LazyListState

private suspend fun revealPlatformItem(listState: LazyListState, index: Int) {
    listState.animateScrollToItem((index - 1).coerceAtLeast(0))
}
