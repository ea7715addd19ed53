package io.github.obberel.recompa.ui

import androidx.compose.runtime.Composable

/** A titled panel shown behind a tab. */
class PortTab(val title: String, val content: @Composable () -> Unit)
