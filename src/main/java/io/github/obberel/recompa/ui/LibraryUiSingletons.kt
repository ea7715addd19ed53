package io.github.obberel.recompa.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import io.github.obberel.recompa.R

/**
 * Icons of the library actions. Each lambda is built once and shared by every caller; none captures
 * state, so one instance serves all.
 *
 * The label is looked up inside the lambda, so it follows the locale in effect at composition,
 * not at object creation.
 */
internal val diagnosticsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Info,
        contentDescription = stringResource(R.string.diagnostics_title)
    )
}

internal val kofiIcon: @Composable () -> Unit = {
    Icon(
        imageVector = KofiCup,
        contentDescription = stringResource(R.string.settings_kofi)
    )
}

internal val settingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Settings,
        contentDescription = stringResource(R.string.settings_title)
    )
}

internal val searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = stringResource(R.string.search)
    )
}

internal val suggestIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Add,
        contentDescription = stringResource(R.string.suggest_title)
    )
}
