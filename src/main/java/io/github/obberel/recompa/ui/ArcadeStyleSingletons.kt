package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Synthwave background skin. The lambda runs as a `BoxScope` extension, so
// `matchParentSize` is in scope and SynthwaveBackground fills the parent Box.
internal val synthwaveBackgroundSkin: @Composable BoxScope.() -> Unit = {
    SynthwaveBackground(modifier = Modifier.matchParentSize())
}
