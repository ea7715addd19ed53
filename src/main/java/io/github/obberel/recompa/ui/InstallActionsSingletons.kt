package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.obberel.recompa.R

// Shared button labels for the install action rows.
internal object InstallActionsSingletons {
  /**
   * Each label is a single val on the object, so callers share one lambda instance instead of
   * building a new one per call. The RowScope receiver fits the content slot of a Material 3
   * button.
   */
  internal val `lambda$-179980307`: @Composable() (RowScope.() -> Unit) = @Composable {
          // stringResource runs inside the composition, so the text follows the current locale and
          // configuration.
          Text(text = stringResource(R.string.action_pause))
      }

  internal val `lambda$-1304065939`: @Composable() (RowScope.() -> Unit) = @Composable {
          Text(text = stringResource(R.string.action_resume))
      }

  internal val `lambda$-922883910`: @Composable() (RowScope.() -> Unit) = @Composable {
          Text(text = stringResource(R.string.cancel))
      }

  internal val `lambda$-1443878267`: @Composable() (RowScope.() -> Unit) = @Composable {
          Text(text = stringResource(R.string.open_settings))
      }

  internal val `lambda$-496295667`: @Composable() (RowScope.() -> Unit) = @Composable {
          Text(text = stringResource(R.string.action_install_anyway))
      }

  internal val `lambda$-984222794`: @Composable() (RowScope.() -> Unit) = @Composable {
          Text(text = stringResource(R.string.action_reinstall))
      }

  internal val `lambda$1647504661`: @Composable() (RowScope.() -> Unit) = @Composable {
          Text(text = stringResource(R.string.dismiss))
      }

  internal val `lambda$-1170643192`: @Composable() (RowScope.() -> Unit) = @Composable {
          Text(text = stringResource(R.string.action_link))
      }

  internal val `lambda$741638765`: @Composable() (RowScope.() -> Unit) = @Composable {
          Text(text = stringResource(R.string.action_uninstall))
      }

  internal val `lambda$-1312266716`: @Composable() (RowScope.() -> Unit) = @Composable {
          Text(text = stringResource(R.string.action_app_info))
      }

  internal val `lambda$1494758984`: @Composable() (RowScope.() -> Unit) = @Composable {
          Text(text = stringResource(R.string.action_unlink))
      }

  /**
   * This shows the same cancel text as the lambda above but is a separate instance, so changing
   * one leaves the other unchanged.
   */
  internal val `lambda$2080492578`: @Composable() (RowScope.() -> Unit) = @Composable {
          Text(text = stringResource(R.string.cancel))
      }

  internal val `lambda$495085145`: @Composable() (RowScope.() -> Unit) = @Composable {
          Text(text = stringResource(R.string.action_open))
      }
}
