package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration

// True when the measured space is taller than it is wide. Set by
// ProvidePortrait; while it is unset, isPortrait falls back to the raw
// display aspect.
private val LocalPortrait: ProvidableCompositionLocal<Boolean?> = compositionLocalOf<Boolean?> { null }

@Composable
internal fun isPortrait(): Boolean {
    // A value from ProvidePortrait overrides the display configuration, so the subtree follows its
    // measured space.
    LocalPortrait.current?.let { return it }
    val config = LocalConfiguration.current
    // Strict comparison, so a square display counts as landscape.
    return config.screenWidthDp < config.screenHeightDp
}

// Measure the available space and provide the portrait flag to the subtree.
@Composable
internal fun ProvidePortrait(content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Same strict rule as isPortrait; under unbounded height, any finite width reads as
        // portrait.
        CompositionLocalProvider(LocalPortrait provides (maxWidth < maxHeight), content = content)
    }
}
