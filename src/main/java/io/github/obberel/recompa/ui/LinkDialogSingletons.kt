/*
 * Keeps a link dialog's texts as composable lambdas in object fields, so callers pass one
 * unchanging instance on every recomposition; RowScope receivers fit row slots such as button
 * contents.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.obberel.recompa.R

internal object LinkDialogSingletons {

    internal val linkAnyway: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.link_anyway))
    }


    internal val cancel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }


    /**
     * Shows the same string as cancel, yet is its own lambda instance.
     */
    internal val cancelMismatch: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }


    internal val mismatchTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.link_mismatch_title))
    }


    internal val title: @Composable () -> Unit = {
        Text(stringResource(R.string.link_title))
    }


    // Intentionally renders nothing.
    internal val nothing: @Composable () -> Unit = {
    }

}
