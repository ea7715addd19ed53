package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.obberel.recompa.R

/**
 * Shared button labels for the update banner.
 */
internal object UpdateBannerSingletons {
    /**
     * Held once in this object, so every recomposition gets the same lambda instance. The text
     * resolves when it runs, so it follows the current locale.
     */
    internal val `lambda$415482702`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.update_download_web)) }

    /**
     * Uses the same string as the welcome dialog's settings label.
     */
    internal val `lambda$_959435706`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.open_settings)) }

    internal val `lambda$205885967`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.update_install)) }

    internal val `lambda$_1068938184`: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.update_later)) }
}
