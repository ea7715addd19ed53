package io.github.obberel.recompa.display

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import io.github.obberel.recompa.RecompaApplication
import io.github.obberel.recompa.data.AppLanguage
import io.github.obberel.recompa.ui.SecondScreenContent
import io.github.obberel.recompa.ui.theme.RecompaTheme

/**
 * The companion shown on another display.
 *
 * [SecondScreen] launches it on that display in its own task. It holds no data of its own: it
 * draws [SecondScreenContent] from the shared [SecondScreen] and reports its lifecycle back to it.
 */
class SecondScreenActivity : ComponentActivity() {

  private val screen: SecondScreen
    get() = (application as RecompaApplication).secondScreen

  override fun attachBaseContext(newBase: Context) {
    // Resources come from the context AppLanguage.wrap returns, not from the plain base.
    super.attachBaseContext(AppLanguage.wrap(newBase))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Not on the display the companion was launched for: leave at once.
    if (!screen.wanted(this)) { finish(); return }
    screen.onCreated(this)
    // Never take focus, so input stays with the library.
    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    enableEdgeToEdge(
      statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
      navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
    )
    // Hide the system bars; a swipe shows them briefly.
    val insets = WindowCompat.getInsetsController(window, window.decorView)
    insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    insets.hide(WindowInsetsCompat.Type.systemBars())

    setContent {
      // The theme follows the style setting, which is collected only while this activity is at
      // least started.
      val style by (application as RecompaApplication).prefs.style.collectAsStateWithLifecycle()
      RecompaTheme(style) {
        SecondScreenContent(screen)
      }
    }
  }

  override fun onStart() {
    super.onStart()
    screen.onVisible(this, true)
  }

  override fun onResume() {
    super.onResume()
    // Hand the focus back to the library once this window is up.
    window.decorView.post { screen.refocusLibrary() }
  }

  override fun onStop() {
    super.onStop()
    screen.onVisible(this, false)
  }

  override fun onDestroy() {
    // This is also reached by instances that finished in onCreate, and onDestroyed ignores them
    // because they never became current.
    super.onDestroy()
    // However it ended, SecondScreen forgets this instance if it is the current one.
    screen.onDestroyed(this)
  }
}
