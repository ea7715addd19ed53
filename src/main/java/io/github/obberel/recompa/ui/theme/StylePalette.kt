/*
 * Bundles six colors and one corner size into a single value that is compared field by field.
 */
package io.github.obberel.recompa.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class StylePalette(
    val accent: Color,
    val onAccent: Color,
    val night: Color,
    val secondary: Color,
    val text: Color,
    val muted: Color,
    val corner: Dp,
)
