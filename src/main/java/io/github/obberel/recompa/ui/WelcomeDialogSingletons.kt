/*
 * Supplies the welcome dialog's title and button labels as composable lambdas created once, so
 * callers reuse the same instances; text is looked up at composition time.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.obberel.recompa.R

/**
 * Shared title and button labels for the welcome dialog.
 */
internal object WelcomeDialogSingletons {
    /**
     * It has no RowScope receiver, so it fits a plain composable slot rather than a button row.
     */
    internal val title: @Composable () -> Unit = { Text(stringResource(R.string.welcome_title)) }

    internal val start: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.welcome_start)) }

    internal val openSettings: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.open_settings)) }

    internal val later: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.welcome_later)) }
}
