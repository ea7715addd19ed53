/*
 * Holds shared composable lambdas for full-screen slides and for button labels. screenshotSlide
 * fits one image URL to the screen. slideshowSlide stacks a port's backdrop, a dark gradient scrim
 * and the port title, and zooms the backdrop through animatePortIn using an Animatable that
 * restarts for each item. The four RowScope labels each show one string resource, for use as
 * button content.
 */
package io.github.obberel.recompa.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.obberel.recompa.R
import io.github.obberel.recompa.ui.theme.Night

/**
 * The URL is wrapped in a one-element list for FallbackImage. ContentScale.Fit keeps the whole
 * screenshot visible and leaves bars where its aspect ratio differs from the screen.
 */
internal val screenshotSlide: @Composable (String) -> Unit =
    { url: String ->
        FallbackImage(
            listOf(url),
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }

/**
 * Takes the whole PortItem, so the remember and LaunchedEffect keys follow item equality.
 */
internal val slideshowSlide: @Composable (PortItem) -> Unit =
    { item: PortItem ->
        // Backdrop scale, recreated whenever the item changes.
        val scale = remember(item) { Animatable(1f) }
        LaunchedEffect(item) { animatePortIn(scale) }
        Box(Modifier.fillMaxSize().background(Night)) {
            // Ports without art get an empty backdrop list.
            FallbackImage(
                item.port.art?.backdrops ?: emptyList(),
                Modifier.fillMaxSize().graphicsLayer {
                    // Reading scale inside the graphicsLayer block lets each frame update only the
                    // layer, without recomposing.
                    scaleX = scale.value
                    scaleY = scale.value
                },
            )
            // The scrim stays clear above 55% of the height and darkens to 85% at the bottom so
            // the title stays readable.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0.55f to Night.copy(alpha = 0f),
                            1f to Night.copy(alpha = 0.85f),
                        ),
                    ),
            )
            // Drawn last, so the title sits above the scrim; the safe-drawing insets keep it off
            // the system bars before the 32dp margin is added.
            PortTitle(
                item.port,
                80.dp,
                MaterialTheme.typography.headlineSmall,
                Modifier
                    .align(Alignment.BottomStart)
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .padding(32.dp),
            )
        }
    }

/**
 * Each of these four labels shows a single string: this one the pause text, then cancel, resume
 * and dismiss.
 */
internal val downloadingLabel: @Composable RowScope.() -> Unit =
    {
        Text(stringResource(R.string.action_pause))
    }

internal val pausedTextLabel: @Composable RowScope.() -> Unit =
    {
        Text(stringResource(R.string.cancel))
    }

internal val pausedButtonLabel: @Composable RowScope.() -> Unit =
    {
        Text(stringResource(R.string.action_resume))
    }

internal val failedLabel: @Composable RowScope.() -> Unit =
    {
        Text(stringResource(R.string.dismiss))
    }

/**
 * animateTo suspends until the zoom ends. When the item key changes, LaunchedEffect cancels this
 * call, and a new Animatable starts again at 1f.
 */
internal suspend fun animatePortIn(anim: Animatable<Float, AnimationVector1D>) {
    // Zooms from the current value to 1.1 linearly over 1800 ms. Because each item starts at 1f,
    // the backdrop grows 10% once per item and then holds.
    anim.animateTo(1.1f, tween(durationMillis = 1800, easing = LinearEasing))
}
