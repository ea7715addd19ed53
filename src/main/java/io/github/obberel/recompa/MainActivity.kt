/*
 * Hosts the Compose UI and routes deep-link intents to DeepLinks.handle, both on first creation
 * and when a new intent reaches the running activity. The frontendMode and style preferences are
 * observed as state: frontendMode shows or hides the system bars, and style themes RecompaApp.
 * Visibility, configuration changes and user input are forwarded to the SecondScreen owned by the
 * application, with attach in onStart and detach in onStop.
 */
package io.github.obberel.recompa

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.obberel.recompa.data.AppLanguage
import io.github.obberel.recompa.display.SecondScreen
import io.github.obberel.recompa.ui.DeepLinks
import io.github.obberel.recompa.ui.RecompaApp
import io.github.obberel.recompa.ui.theme.RecompaTheme

class MainActivity : ComponentActivity() {
    /**
     * A getter rather than a stored field, so each call reads the single lazy instance held by the
     * Application, which outlives activity recreation.
     */
    private val secondScreen get() = (application as RecompaApplication).secondScreen

    /**
     * The context is wrapped before onCreate so resources loaded by this activity resolve through
     * AppLanguage.wrap.
     */
    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(AppLanguage.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dark system bars with transparent backgrounds.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        val app = application as RecompaApplication
        // Only on first launch, not when the activity is recreated.
        if (savedInstanceState == null) DeepLinks.handle(intent)
        setContent {
            // These are collected only while the lifecycle is at least STARTED, and a new value
            // recomposes this block.
            val frontendMode by app.prefs.frontendMode.collectAsStateWithLifecycle()
            val style by app.prefs.style.collectAsStateWithLifecycle()

            // Frontend mode hides the system bars (swipe shows them transiently); otherwise they stay visible.
            LaunchedEffect(frontendMode) {
                // The LaunchedEffect is keyed on frontendMode, so this block runs again on every
                // toggle and applies the new bar state.
                val insets = WindowCompat.getInsetsController(window, window.decorView)
                if (frontendMode) {
                    insets.systemBarsBehavior =
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    insets.hide(WindowInsetsCompat.Type.systemBars())
                } else {
                    insets.show(WindowInsetsCompat.Type.systemBars())
                }
            }

            RecompaTheme(style = style) { RecompaApp() }
        }
    }

    // Deep links arriving while the activity is already running.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of intent return this newest link instead
        // of the launch intent.
        setIntent(intent)
        DeepLinks.handle(intent)
    }

    /**
     * The two calls are paired so the second screen holds this activity only between start and
     * stop.
     */
    override fun onStart() { super.onStart(); secondScreen.attach(this) }
    override fun onStop() { super.onStop(); secondScreen.detach(this) }

    // Let the second screen react to configuration changes.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        secondScreen.update()
    }

    // Touch and key input lands in onUserInteraction; generic motion (e.g. joystick)
    // goes through dispatchGenericMotionEvent instead.
    override fun onUserInteraction() { super.onUserInteraction(); secondScreen.onInput() }
    /**
     * The result of super is returned unchanged, so generic motion events are still dispatched
     * normally after the input notification.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        secondScreen.onInput(); return super.dispatchGenericMotionEvent(event)
    }
}
