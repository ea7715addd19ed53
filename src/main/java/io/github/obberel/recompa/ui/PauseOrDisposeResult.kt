package io.github.obberel.recompa.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// Pause-or-dispose result that does nothing when the effect ends.
class PauseOrDisposeResult(
    @Suppress("UNUSED_PARAMETER")
    scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs when the lifecycle pauses or the effect leaves composition; there is nothing to release
     * here.
     */
    override fun runPauseOrOnDisposeEffect() { }
}
