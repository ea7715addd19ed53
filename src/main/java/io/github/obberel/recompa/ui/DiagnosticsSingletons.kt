/*
 * Keeps the diagnostics screen's title, help text and back label as composable lambdas that are
 * created once in an object and reused wherever they are passed.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.obberel.recompa.R

/** Shared composable lambdas used by the diagnostics screen. */
object DiagnosticsSingletons {
    internal val title: @Composable () -> Unit = {
        Text(stringResource(R.string.diagnostics_title))
    }

    /**
     * The LazyItemScope receiver lets this lambda fill a lazy list item slot.
     */
    internal val help: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.diagnostics_help),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * The RowScope receiver matches row-based content slots, such as a button's content.
     */
    internal val back: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.back))
    }
}
