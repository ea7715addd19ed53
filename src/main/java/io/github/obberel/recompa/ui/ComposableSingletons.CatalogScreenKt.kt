package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.obberel.recompa.R
import io.github.obberel.recompa.ui.theme.accent

/** Shared composable lambdas used by the catalog screen. */
object `ComposableSingletons$CatalogScreenKt` {
    /**
     * Each value is built once with the object, so every caller reuses one lambda instance.
     * stringResource reads the text at composition, so it follows locale changes. The RowScope
     * receiver fits row-shaped slots such as button content.
     */
    internal val `lambda$_667241816`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.suggest_missing))
    }

    internal val `lambda$_1667641379`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = stringResource(R.string.suggest_title),
        )
    }

    internal val `lambda$_1201939725`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.retry))
    }

    internal val `lambda$_1589980770`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(R.string.search_close),
        )
    }

    internal val `lambda$337849500`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = stringResource(R.string.search),
        )
    }

    internal val `lambda$_1815084279`: @Composable () -> Unit = {
        Icon(
            imageVector = kofiCup,
            contentDescription = stringResource(R.string.settings_kofi),
        )
    }

    /**
     * A null contentDescription marks this search icon as decorative, so accessibility services
     * skip it. The labelled variant above is for icons that stand alone.
     */
    internal val `lambda$_1254461696`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
        )
    }

    /**
     * Uses accent rather than a color-scheme role, so the title keeps that color under any theme.
     */
    internal val `lambda$_2061067577`: @Composable () -> Unit = {
        val text = stringResource(R.string.app_name)
        Text(
            text = text,
            color = accent,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    internal val `lambda$2074942783`: @Composable () -> Unit = {
        Text(stringResource(R.string.search_hint))
    }

    internal val `lambda$621835038`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Info,
            contentDescription = stringResource(R.string.diagnostics_title),
        )
    }

    internal val `lambda$1094672896`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = stringResource(R.string.settings_title),
        )
    }
}
