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
import io.github.obberel.recompa.ui.theme.Accent

/**
 * Shared composable lambdas used by the catalog screen.
 * Each value is built once, so every caller reuses one lambda instance.
 * stringResource reads the text at composition, so it follows locale changes. The RowScope
 * receiver fits row-shaped slots such as button content.
 */
internal val suggestMissingLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.suggest_missing))
}

internal val addIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Add,
        contentDescription = stringResource(R.string.suggest_title),
    )
}

internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.retry))
}

internal val closeSearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(R.string.search_close),
    )
}

internal val catalogSearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = stringResource(R.string.search),
    )
}

internal val catalogKofiIcon: @Composable () -> Unit = {
    Icon(
        imageVector = KofiCup,
        contentDescription = stringResource(R.string.settings_kofi),
    )
}

/**
 * A null contentDescription marks this search icon as decorative, so accessibility services
 * skip it. The labelled variant above is for icons that stand alone.
 */
internal val searchLeadingIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = null,
    )
}

/**
 * Uses Accent rather than a color-scheme role, so the title keeps that color under any theme.
 */
internal val catalogTitle: @Composable () -> Unit = {
    val text = stringResource(R.string.app_name)
    Text(
        text = text,
        color = Accent,
        style = MaterialTheme.typography.titleLarge,
    )
}

internal val searchHint: @Composable () -> Unit = {
    Text(stringResource(R.string.search_hint))
}

internal val catalogDiagnosticsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Info,
        contentDescription = stringResource(R.string.diagnostics_title),
    )
}

internal val catalogSettingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Settings,
        contentDescription = stringResource(R.string.settings_title),
    )
}
