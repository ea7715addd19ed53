package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.obberel.recompa.R

/** Shared composable lambdas used by the diagnostics screen. */
object `ComposableSingletons$DiagnosticsScreenKt` {
    internal val `lambda$_255928620`: @Composable () -> Unit = {
        Text(stringResource(R.string.diagnostics_title))
    }

    /**
     * The LazyItemScope receiver means this only runs as a lazy list item body. The
     * onSurfaceVariant color and bodySmall style keep the help text secondary.
     */
    internal val `lambda$321610874`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.diagnostics_help),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    internal val `lambda$613550483`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.back))
    }
}
