/*
 * Bundles the shape, text styles, colours and flags that style a settings screen, along with a
 * composable lambda that draws its On/Off switch.
 */
package io.github.obberel.recompa.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle

/**
 * Holds only read-only properties; if omitted, uppercase is false and marker and divider are null.
 */
class SettingsSkin(
    val shape: Shape,
    val title: TextStyle,
    val label: TextStyle,
    val help: TextStyle,
    val accent: Color,
    val row: Color,
    val rowFocused: Color,
    val focusBorder: Color,
    val option: Color,
    val optionText: Color,
    val optionSelected: Color,
    val optionSelectedText: Color,
    val inline: Boolean,
    val uppercase: Boolean = false,
    val marker: String? = null,
    val divider: Color? = null,
    /** Draws the On/Off switch for the given state. */
    val switch: @Composable (on: Boolean) -> Unit,
)
