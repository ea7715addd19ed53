package io.github.obberel.recompa.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Decides how the pane reacts to D-pad Up/Down.
 *
 * Moving focus onward is preferred. Only when there is nowhere left to go does the key
 * become a scroll, and the key is consumed either way.
 */
internal class DpadScrollKeyHandler(
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val state: ScrollState,
    private val step: Float,
) {
    /**
     * Returns `true` when the event concerned Up or Down, so the caller can consume it.
     */
    operator fun invoke(event: KeyEvent): Boolean {
        // Any other key returns false, so it passes on to other handlers untouched.
        val direction = when (event.key) {
            Key.DirectionDown -> FocusDirection.Down
            Key.DirectionUp -> FocusDirection.Up
            else -> return false
        }
        // Only the key-down acts; the key-up is consumed as well.
        if (event.type == KeyEventType.KeyDown) {
            // Move focus whenever something lies in that direction; scroll the pane only when
            // nothing does.
            if (!focusManager.moveFocus(direction)) {
                // animateScrollBy suspends, so it runs in the scope and the handler returns before
                // the animation ends.
                scope.launch {
                    // A positive step scrolls toward the end and a negative one toward the start.
                    state.animateScrollBy(if (direction == FocusDirection.Down) step else -step)
                }
            }
        }
        return true
    }
}
