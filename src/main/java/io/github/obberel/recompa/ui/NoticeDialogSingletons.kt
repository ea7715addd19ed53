/*
 * Keeps a notice dialog's open-link text as one composable lambda in an object, so callers reuse
 * the same instance across recompositions.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.obberel.recompa.R

internal object NoticeDialogSingletons {

    internal val openLink: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.notice_open_link))
    }

}
