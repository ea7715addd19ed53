/*
 * Builds a port's backdrop by stacking three full-size layers in one Box, where each later child
 * draws over the earlier ones. Only the port's platform and art lists feed the layers.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.unit.dp
import io.github.obberel.recompa.core.catalog.Port

// Layered artwork backdrop for a port: platform brush (0.35), blurred cover
// (0.45) and top-aligned backdrop (0.75). Draws nothing when no port is given.
internal val portArtworkBackdrop: @Composable (Port?) -> Unit = { port ->
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // With a null port the outer Box still fills its space, so the area is laid out but left
        // empty.
        if (port != null) {
            // This brush layer is the first child, so it sits at the bottom.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .alpha(0.35f)
                    .background(platformBrush(port.originalPlatform)),
            )
            // A port without art yields an empty URL list here, never null.
            FallbackImage(
                urls = port.art?.covers ?: emptyList(),
                modifier = Modifier
                    .matchParentSize()
                    .blur(32.dp)
                    .alpha(0.45f),
            )
            // The backdrop is the last child, so it draws on top of the cover.
            FallbackImage(
                urls = port.art?.backdrops.orEmpty(),
                alignment = Alignment.TopCenter,
                modifier = Modifier
                    .matchParentSize()
                    .alpha(0.75f),
            )
        }
    }
}
