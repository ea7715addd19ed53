package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.obberel.recompa.R

internal object LinkDialogSingletons {

    /**
     * The RowScope receiver matches slots that lay content out in a row; the scope itself goes
     * unused here.
     */
    internal val `lambda$-1162679211`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.link_anyway))
    }


    /**
     * Same text as the next lambda, but each is its own shared instance.
     */
    internal val `lambda$1357053972`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }


    internal val `lambda$-1573289577`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }


    internal val mismatchTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.link_mismatch_title))
    }


    internal val title: @Composable () -> Unit = {
        Text(stringResource(R.string.link_title))
    }


    // Intentionally renders nothing.
    internal val `lambda$1919010803`: @Composable () -> Unit = {
    }

}
