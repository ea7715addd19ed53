/*
 * Holds the gallery's close icon as a composable lambda that is created once in an object and
 * reused wherever it is passed.
 */
package io.github.obberel.recompa.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import io.github.obberel.recompa.R

/** Shared composable lambdas used by the gallery. */
object GallerySingletons {
    /**
     * The icon is tinted white whatever the theme, and its localized description is read during
     * composition for accessibility services.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(R.string.gallery_close),
            tint = Color.White,
        )
    }
}
