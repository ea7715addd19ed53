/*
 * Supplies the update banner's button labels as composable lambdas built once, so every caller
 * passes the same instance; each resolves its string resource only when composed.
 */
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
     * The RowScope receiver fits a button's row content slot.
     */
    internal val downloadWeb: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.update_download_web)) }

    internal val openSettings: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.open_settings)) }

    internal val install: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.update_install)) }

    internal val later: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.update_later)) }
}
