/*
 * Composable helpers for drawing game-port artwork and labels on a focus-driven, D-pad-navigated
 * screen. Images load through FallbackImage, which steps through a list of URLs on each failure.
 * PortCover and PortTitle draw generated text under or instead of images until one loads. Modifier
 * extensions keep focused items scrolled into view, draw focus borders and turn D-pad presses into
 * scrolling. Lookup functions map platform, genre and type codes to display strings and cover
 * gradients.
 */
package io.github.obberel.recompa.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.SingletonImageLoader
import coil3.compose.AsyncImage
import coil3.decode.DataSource
import io.github.obberel.recompa.R
import io.github.obberel.recompa.core.catalog.Port
import io.github.obberel.recompa.ui.theme.LocalPalette
import io.github.obberel.recompa.ui.theme.Night
import kotlinx.coroutines.launch

/**
 * Tries the URLs in the order [ArtHosts] gives them; when one fails to load, the next one is tried.
 */
@Composable
fun FallbackImage(
    urls: List<String>,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    contentScale: ContentScale = ContentScale.Crop,
    alignment: Alignment = Alignment.Center,
    onLoadResult: (Boolean) -> Unit = {},
) {
    val coil = SingletonImageLoader.get(LocalContext.current)
    // ArtHosts decides the order the URLs are tried in, using the shared Coil loader.
    val ordered = ArtHosts.order(urls, coil)
    // Keyed on the ordered list, so a different list starts again from its first URL.
    var index by remember(ordered) { mutableStateOf(0) }
    // When the list is empty, or every URL has failed so index is past the end, nothing is drawn
    // and onLoadResult is not called again.
    val current = ordered.getOrNull(index) ?: return
    // A failure reports the URL and bumps index, so the next composition loads the following URL.
    // Only network-sourced successes mark a host reachable; memory or disk cache hits do not.
    AsyncImage(
        model = current,
        contentDescription = contentDescription,
        modifier = modifier,
        onSuccess = {
            if (it.result.dataSource == DataSource.NETWORK) ArtHosts.reachable(current)
            onLoadResult(true)
        },
        onError = { state ->
            ArtHosts.report(current, state.result.throwable)
            onLoadResult(false)
            index++
        },
        alignment = alignment,
        contentScale = contentScale,
    )
}

/**
 * Corner radius comes from the current palette, so it needs a composition to read.
 */
val CoverShape: Shape
    @Composable get() = RoundedCornerShape(LocalPalette.current.corner)

/** Translucent fill for content panels. */
val Panel: Color
    @Composable get() = Night.copy(alpha = 0.72f)

/**
 * Cover art in 2:3 portrait over the platform gradient. A generated cover shows until an image
 * has loaded.
 */
@Composable
fun PortCover(port: Port, modifier: Modifier = Modifier) {
    val covers = port.art?.covers ?: emptyList()
    // Reset when the cover list changes, so the generated cover shows again until the new art
    // loads.
    var loaded by remember(covers) { mutableStateOf(false) }

    // The platform gradient sits behind everything, so a failed or transparent image still leaves
    // a coloured card.
    Box(
        modifier
            .aspectRatio(2f / 3f)
            .clip(CoverShape)
            .background(platformBrush(port.originalPlatform)),
    ) {
        // Drawn before the image, so a loaded image covers it. A failure sets loaded to false,
        // which keeps it on screen while the next URL is tried.
        if (!loaded) GeneratedCover(port)
        FallbackImage(
            urls = covers,
            contentDescription = port.game,
            modifier = Modifier.matchParentSize(),
            onLoadResult = { success ->
                loaded = success
            },
        )
    }
}

@Composable
private fun BoxScope.GeneratedCover(port: Port) {
    // A large, nearly transparent initial of the game in the top-end corner. An empty game name
    // gives empty text.
    Text(
        text = port.game.take(1).uppercase(),
        modifier = Modifier.align(Alignment.TopEnd).padding(end = 4.dp),
        color = Color.White.copy(alpha = 0.08f),
        style = TextStyle(
            fontSize = 160.sp,
            fontWeight = MaterialTheme.typography.displaySmall.fontWeight,
        ),
    )

    // Platform label above the game title, pinned to the bottom-start corner. The title ellipsizes
    // after four lines.
    Column(
        Modifier
            .align(Alignment.BottomStart)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = platformName(port.originalPlatform).uppercase(),
            color = Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            text = port.game,
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 4,
        )
    }
}

/**
 * Full-bleed backdrop with scrims so text over it stays legible; cross-fades when the port changes.
 */
@Composable
fun PortBackdrop(port: Port?, modifier: Modifier = Modifier) {
    Box(modifier.background(Night)) {
        // With a null port only the Night fill shows. Each port's backdrop fades over 450 ms into
        // the next.
        Crossfade(
            targetState = port,
            animationSpec = tween(450),
            label = "backdrop",
            modifier = Modifier.matchParentSize(),
        ) { p ->
            if (p != null) {
                FallbackImage(
                    urls = p.art?.backdrops ?: emptyList(),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        // Vertical scrim: light at the top, reaching fully opaque Night at 80% of the height, so
        // the bottom stays dark.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0f to Night.copy(alpha = 0.25f),
                        0.45f to Night.copy(alpha = 0.55f),
                        0.8f to Night,
                    ),
                ),
        )
        // Horizontal scrim darkens the start edge and is transparent from 60% of the width onward.
        // It is drawn after the vertical one, so the two stack.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        0f to Night.copy(alpha = 0.85f),
                        0.6f to Color.Transparent,
                    ),
                ),
        )
    }
}

/**
 * Logo image when available, with the name as text when there is none or it fails to load.
 */
@Composable
fun PortTitle(port: Port, height: Dp, style: TextStyle, modifier: Modifier = Modifier) {
    val logo = port.art?.logo
    // Keyed on the logo URL, so a new logo is tried even after an earlier one failed.
    var failed by remember(logo) { mutableStateOf(false) }
    // PortTitle has no fallback list: one logo error switches to the text name for as long as that
    // logo stays the same.
    if (logo != null && !failed) {
        AsyncImage(
            model = logo,
            contentDescription = port.name,
            modifier = modifier.height(height),
            onError = { failed = true },
            alignment = Alignment.CenterStart,
            contentScale = ContentScale.Fit,
        )
    } else {
        Text(
            text = port.name,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = style,
            modifier = modifier,
        )
    }
}

/**
 * Scrolls this element into view when it gains focus, and once on entering composition if picked
 * is true.
 */
fun Modifier.keepInView(picked: Boolean): Modifier = composed {
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    val margin = with(LocalDensity.current) { 24.dp.toPx() }
    // Last measured size. It stays IntSize.Zero until the first layout pass.
    val size = remember { mutableStateOf(IntSize.Zero) }

    // Before layout the whole bounds are requested. Afterwards the rectangle is widened by the
    // margin on both sides. For example, 100×60 px at density 2 gives a 48 px margin and Rect(-48,
    // 0, 148, 60), so neighbours stay partly visible.
    suspend fun settle() {
        if (size.value == IntSize.Zero) {
            requester.bringIntoView()
        } else {
            requester.bringIntoView(Rect(-margin, 0f, size.value.width + margin, size.value.height.toFloat()))
        }
    }

    if (picked) {
        // Keyed on Unit, so it runs once per entry into composition with picked true, not each
        // time settle would change.
        LaunchedEffect(Unit) { settle() }
    }
    bringIntoViewRequester(requester)
        .onSizeChanged { size.value = it }
        .onFocusChanged { focusState ->
            if (focusState.isFocused) {
                // Focus callbacks are not suspending, so the request runs in the remembered scope.
                scope.launch { settle() }
            }
        }
}

/** Draws a white border while this node or anything inside it holds focus. */
fun Modifier.focusRing(shape: Shape = RoundedCornerShape(50)): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    // hasFocus is also true when a descendant holds focus. The listener is placed before the
    // border, so the border follows the stored state.
    onFocusChanged { focused = it.hasFocus }.then(
        if (focused) Modifier.border(3.dp, Color.White, shape) else Modifier,
    )
}

/** Scrolls [state] with the D-pad and moves focus on once it cannot scroll further. */
fun Modifier.dpadScroll(state: ScrollState): Modifier = composed {
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val step = with(LocalDensity.current) { 160.dp.toPx() }
    // Preview handling runs before focused children see the key, so scrolling takes the press
    // first.
    onPreviewKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
        when (event.key) {
            Key.DirectionDown ->
                if (state.canScrollForward) {
                    // Scrolls 160 dp per press and consumes the event while there is room to
                    // scroll.
                    scope.launch { state.animateScrollBy(step) }
                    true
                } else {
                    // At the end, moveFocus's result becomes the return value: the key is consumed
                    // only if focus actually moved.
                    focusManager.moveFocus(FocusDirection.Down)
                }
            Key.DirectionUp ->
                if (state.canScrollBackward) {
                    scope.launch { state.animateScrollBy(-step) }
                    true
                } else {
                    focusManager.moveFocus(FocusDirection.Up)
                }
            else -> false
        }
    }
}

@Composable
fun Pill(
    text: String,
    modifier: Modifier = Modifier,
    container: Color = Color.White.copy(alpha = 0.12f),
    content: Color = Color.White,
) {
    // A 50% corner radius rounds both ends fully. Padding is applied after the clip, so the
    // background covers the padding too.
    Text(
        text = text,
        color = content,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
        modifier =
        modifier
            .clip(RoundedCornerShape(50))
            .background(container)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/**
 * Built-in display names, used after any names provided through LocalPlatformNames.
 */
private val PLATFORMS =
    mapOf(
        "n64" to "Nintendo 64",
        "gamecube" to "GameCube",
        "wii" to "Wii",
        "wiiu" to "Wii U",
        "ds" to "Nintendo DS",
        "switch" to "Switch",
        "snes" to "Super Nintendo",
        "genesis" to "Mega Drive",
        "nes" to "NES",
        "gb" to "Game Boy",
        "gbc" to "Game Boy Color",
        "gba" to "Game Boy Advance",
        "32x" to "32X",
        "amiga" to "Amiga",
        "ps1" to "PlayStation",
        "ps2" to "PlayStation 2",
        "ps3" to "PlayStation 3",
        "psp" to "PSP",
        "xbox" to "Xbox",
        "xbox360" to "Xbox 360",
        "pc" to "PC",
    )

/**
 * Platform names provided from outside; they take precedence over the built-in names. `other`
 * always uses its own string resource.
 */
val LocalPlatformNames = staticCompositionLocalOf<Map<String, String>> { emptyMap() }

@Composable
fun platformName(code: String): String {
    // "other" is checked first, so a provided name for it is never used.
    if (code == "other") return stringResource(R.string.platform_other)
    val provided = LocalPlatformNames.current[code]
    // Lookup order is provided name, then built-in name, then the code in upper case, so an
    // unknown "saturn" shows as "SATURN".
    return provided ?: PLATFORMS[code] ?: code.uppercase()
}

@Composable
fun genreName(id: String): String = when (id) {
    "action" -> stringResource(R.string.genre_action)
    "arcade" -> stringResource(R.string.genre_arcade)
    "simulation" -> stringResource(R.string.genre_simulation)
    "horror" -> stringResource(R.string.genre_horror)
    "puzzle" -> stringResource(R.string.genre_puzzle)
    "racing" -> stringResource(R.string.genre_racing)
    "sports" -> stringResource(R.string.genre_sports)
    "fighting" -> stringResource(R.string.genre_fighting)
    "adventure" -> stringResource(R.string.genre_adventure)
    "rpg" -> stringResource(R.string.genre_rpg)
    "music" -> stringResource(R.string.genre_music)
    "strategy" -> stringResource(R.string.genre_strategy)
    "platform" -> stringResource(R.string.genre_platform)
    "shooter" -> stringResource(R.string.genre_shooter)
    else -> id.replaceFirstChar { it.uppercase() }
}

@Composable
fun typeName(type: String): String = when (type) {
    "emulator" -> stringResource(R.string.type_emulator)
    "recomp" -> stringResource(R.string.type_recomp)
    "decomp" -> stringResource(R.string.type_decomp)
    else -> stringResource(R.string.type_source_port)
}

/** Per-platform gradient so covers read as distinct even with no artwork at all. */
fun platformBrush(code: String): Brush {
    // Each pair is a packed ARGB start and end colour. Codes not listed here, such as "pc",
    // "amiga" and "other", share the last pair.
    val (start, end) =
        when (code) {
            "gamecube", "wii", "wiiu" -> 0xFF5E35B1 to 0xFF1A1440
            "switch", "ds", "gb", "gba", "gbc", "nes", "snes" -> 0xFFC62828 to 0xFF3A0D16
            "genesis", "32x" -> 0xFF1565C0 to 0xFF0A1A3A
            "n64" -> 0xFF2E7D32 to 0xFF0D2B4E
            "ps1", "ps2", "ps3", "psp" -> 0xFF37474F to 0xFF0E1620
            "xbox", "xbox360" -> 0xFF558B2F to 0xFF13240C
            else -> 0xFF8D4A2B to 0xFF221109
        }
    // With no start or end given, the gradient runs from the top-left corner to the bottom-right.
    return Brush.linearGradient(listOf(Color(start), Color(end)))
}
