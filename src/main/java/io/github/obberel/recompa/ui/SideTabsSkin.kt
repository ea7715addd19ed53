/*
 * Holds styling for side tabs: text style, rail and selected colours, optional uppercase and
 * marker, a composable background and a frame modifier.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

internal class SideTabsSkin(
    val tabText: TextStyle,
    val railColor: Color,
    val selectedColor: Color,
    val uppercase: Boolean = false,
    val marker: String? = null,
    val background: @Composable BoxScope.() -> Unit,
    val frame: Modifier = Modifier,
)
