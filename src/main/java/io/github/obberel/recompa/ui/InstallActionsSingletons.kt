/*
 * Supplies localized button labels as composable lambdas with a RowScope receiver, matching the
 * content slot of Material 3 buttons, so action rows can pass a ready label instead of building a
 * new lambda at each call site.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.obberel.recompa.R

// Shared button labels for the install action rows.
internal object InstallActionsSingletons {
  /**
   * Each property is initialized once, when the object is first accessed, so every recomposition
   * receives the same lambda instance.
   */
  internal val pause: @Composable RowScope.() -> Unit = {
          Text(text = stringResource(R.string.action_pause))
      }

  internal val resume: @Composable RowScope.() -> Unit = {
          Text(text = stringResource(R.string.action_resume))
      }

  /**
   * Renders the same string as dialogCancel, but as a separate instance.
   */
  internal val cancel: @Composable RowScope.() -> Unit = {
          Text(text = stringResource(R.string.cancel))
      }

  internal val openSettings: @Composable RowScope.() -> Unit = {
          Text(text = stringResource(R.string.open_settings))
      }

  internal val installAnyway: @Composable RowScope.() -> Unit = {
          Text(text = stringResource(R.string.action_install_anyway))
      }

  internal val reinstall: @Composable RowScope.() -> Unit = {
          Text(text = stringResource(R.string.action_reinstall))
      }

  internal val dismiss: @Composable RowScope.() -> Unit = {
          Text(text = stringResource(R.string.dismiss))
      }

  internal val link: @Composable RowScope.() -> Unit = {
          Text(text = stringResource(R.string.action_link))
      }

  internal val uninstall: @Composable RowScope.() -> Unit = {
          Text(text = stringResource(R.string.action_uninstall))
      }

  internal val appInfo: @Composable RowScope.() -> Unit = {
          Text(text = stringResource(R.string.action_app_info))
      }

  internal val unlink: @Composable RowScope.() -> Unit = {
          Text(text = stringResource(R.string.action_unlink))
      }

  /**
   * Shows the same cancel text as cancel above, kept as its own property for dialog buttons.
   */
  internal val dialogCancel: @Composable RowScope.() -> Unit = {
          Text(text = stringResource(R.string.cancel))
      }

  internal val open: @Composable RowScope.() -> Unit = {
          Text(text = stringResource(R.string.action_open))
      }
}
