/*
 * Keeps a back-arrow icon as one composable lambda in an object, reused as the same instance by
 * callers.
 */
package io.github.obberel.recompa.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.obberel.recompa.R

internal object PortDetailSingletons {

    /**
     * The AutoMirrored arrow flips in right-to-left layouts, and screen readers announce the
     * content description.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }

}
