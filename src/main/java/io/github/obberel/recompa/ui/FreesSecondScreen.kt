/*
 * Ties focus to a hold on the second screen: each focus change turns this modifier's hold on or
 * off, and leaving composition releases it.
 */
package io.github.obberel.recompa.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

@Composable
fun Modifier.freesSecondScreen(): Modifier {
    val secondScreen = rememberSecondScreen()
    // Identity key for this modifier's hold on the second screen.
    val key = remember { Any() }
    DisposableEffect(key) {
        // Releasing on dispose keeps a hold from outliving a composable that leaves while still
        // focused.
        onDispose { secondScreen.hold(key, false) }
    }
    return onFocusChanged { secondScreen.hold(key, it.isFocused) }
}
