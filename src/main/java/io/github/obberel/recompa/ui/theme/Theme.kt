/*
 * Builds the app's Material 3 theme from the selected AppStyle by looking up a fixed palette per
 * look, deriving a dark colour scheme from it by blending, and picking a typography that starts
 * from one shared weight scale. RecompaTheme is the entry point: it resolves the palette once,
 * hands the scheme and type to MaterialTheme, then publishes the style, palette and a shared
 * ripple through composition locals. Composables read the current palette through LocalPalette, or
 * through the Accent and Night getters, which only work inside a composition under this theme.
 */
package io.github.obberel.recompa.ui.theme

import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.obberel.recompa.R
import io.github.obberel.recompa.data.AppStyle

/** Colours and corner radius of each look. */
private val Palettes = mapOf(
    AppStyle.CLASSIC to StylePalette(
        Color(0xFFFF7A3D), Color(0xFF1A0A00), Color(0xFF0A0D14),
        Color(0xFF7FD1B9), Color(0xFFE9ECF3), Color(0xFFA7AFC0),
        12.dp,
    ),
    AppStyle.SHELVES to StylePalette(
        Color(0xFF57E3A0), Color(0xFF00210F), Color(0xFF05070C),
        Color(0xFF57E3A0), Color(0xFFF2F4F8), Color(0xFF9AA3B2),
        8.dp,
    ),
    AppStyle.LIST to StylePalette(
        Color(0xFF4FC3F7), Color(0xFF04202C), Color(0xFF101418),
        Color(0xFF57E3A0), Color(0xFFE3E8ED), Color(0xFF8995A2),
        4.dp,
    ),
    AppStyle.ARCADE to StylePalette(
        Color(0xFF00FFF0), Color(0xFF07010F), Color(0xFF07010F),
        Color(0xFFFFE14D), Color(0xFFF4ECFF), Color(0xFFB9A6E0),
        0.dp,
    ),
    AppStyle.MOSAIC to StylePalette(
        Color(0xFF6C78FF), Color(0xFFFFFFFF), Color(0xFF1D1F26),
        Color(0xFF3DDC97), Color(0xFFF1F2F6), Color(0xFF9EA3B3),
        0.dp,
    ),
    AppStyle.SHOWCASE to StylePalette(
        Color(0xFFE8D5B0), Color(0xFF1C160C), Color(0xFF0C0D11),
        Color(0xFF9FD8B5), Color(0xFFF3F1EC), Color(0xFFAAABB5),
        6.dp,
    ),
)

/**
 * getValue throws NoSuchElementException for a style with no entry in Palettes, so any style added
 * to AppStyle needs a palette here as well as a branch in typographyOf.
 */
fun paletteOf(style: AppStyle): StylePalette = Palettes.getValue(style)

/** The active look + its palette are app-wide state; composables read them here. */
val LocalAppStyle = staticCompositionLocalOf { AppStyle.CLASSIC }
/**
 * Both defaults match RecompaTheme's default style, so code outside the theme sees CLASSIC.
 * Because these locals are static, providing a new value recomposes the whole provided subtree
 * rather than tracking individual readers.
 */
val LocalPalette = staticCompositionLocalOf { paletteOf(AppStyle.CLASSIC) }

/** The active look's accent and night colours. */
val Accent: Color @Composable get() = LocalPalette.current.accent
/**
 * Each read resolves LocalPalette at the call site, so the colour follows whichever palette the
 * nearest provider supplies.
 */
val Night: Color @Composable get() = LocalPalette.current.night

/** Each look's signature typeface, bundled as font resources. */
val PressStart = FontFamily(Font(R.font.press_start_2p))
/**
 * Only Medium and Bold are bundled; typographyOf only ever asks this family for Bold.
 */
val Rajdhani = FontFamily(
    Font(R.font.rajdhani_medium, FontWeight.Medium),
    Font(R.font.rajdhani_bold, FontWeight.Bold),
)

/** A variable font locked to each weight through the weight axis, so one file serves them all. */
private fun variable(res: Int, vararg weights: FontWeight): FontFamily =
    FontFamily(
        weights.map { w ->
            Font(res, w, variationSettings = FontVariation.Settings(FontVariation.weight(w.weight)))
        },
    )

/**
 * ClassicType's Black displaySmall and ExtraBold headlineMedium have no entry here, so under
 * MOSAIC those weights resolve through the family's weight matching.
 */
val SpaceGrotesk = variable(
    R.font.space_grotesk,
    FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold,
)
/**
 * SHOWCASE forces every Playfair heading to Bold, so the Bold entry is the one the theme's
 * headings use.
 */
val Playfair = variable(
    R.font.playfair_display,
    FontWeight.Normal, FontWeight.Bold, FontWeight.Black,
)

/**
 * The default Material 3 type scale; every look's typography derives from it through ClassicType.
 */
private val Base = Typography()

// The weight hierarchy every look builds on.
private val ClassicType = Base.copy(
    displaySmall = Base.displaySmall.copy(fontWeight = FontWeight.Black),
    headlineMedium = Base.headlineMedium.copy(fontWeight = FontWeight.ExtraBold),
    headlineSmall = Base.headlineSmall.copy(fontWeight = FontWeight.Bold),
    titleLarge = Base.titleLarge.copy(fontWeight = FontWeight.Bold),
    titleMedium = Base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
    titleSmall = Base.titleSmall.copy(fontWeight = FontWeight.SemiBold),
    labelLarge = Base.labelLarge.copy(fontWeight = FontWeight.SemiBold),
)

/**
 * Sets the family on display, headline and titleLarge only, then passes each through touch, which
 * is the identity by default. titleMedium, titleSmall, body and label styles keep their existing
 * family.
 */
private fun Typography.withHeadings(family: FontFamily, touch: (TextStyle) -> TextStyle = { it }) = copy(
    displayLarge = touch(displayLarge.copy(fontFamily = family)),
    displayMedium = touch(displayMedium.copy(fontFamily = family)),
    displaySmall = touch(displaySmall.copy(fontFamily = family)),
    headlineLarge = touch(headlineLarge.copy(fontFamily = family)),
    headlineMedium = touch(headlineMedium.copy(fontFamily = family)),
    headlineSmall = touch(headlineSmall.copy(fontFamily = family)),
    titleLarge = touch(titleLarge.copy(fontFamily = family)),
)

/**
 * Unlike withHeadings, this covers all fifteen text styles, so body and label text change family
 * too.
 */
private fun Typography.withAll(family: FontFamily) = copy(
    displayLarge = displayLarge.copy(fontFamily = family),
    displayMedium = displayMedium.copy(fontFamily = family),
    displaySmall = displaySmall.copy(fontFamily = family),
    headlineLarge = headlineLarge.copy(fontFamily = family),
    headlineMedium = headlineMedium.copy(fontFamily = family),
    headlineSmall = headlineSmall.copy(fontFamily = family),
    titleLarge = titleLarge.copy(fontFamily = family),
    titleMedium = titleMedium.copy(fontFamily = family),
    titleSmall = titleSmall.copy(fontFamily = family),
    bodyLarge = bodyLarge.copy(fontFamily = family),
    bodyMedium = bodyMedium.copy(fontFamily = family),
    bodySmall = bodySmall.copy(fontFamily = family),
    labelLarge = labelLarge.copy(fontFamily = family),
    labelMedium = labelMedium.copy(fontFamily = family),
    labelSmall = labelSmall.copy(fontFamily = family),
)

/**
 * Line height is 1.5 times the size; for example, pixel(24) gives 24.sp text on 36.sp lines.
 * Tracking is zeroed, and the incoming weight is kept.
 */
private fun TextStyle.pixel(size: Int) = copy(
    fontFamily = PressStart,
    fontSize = size.sp,
    lineHeight = (size * 1.5).sp,
    letterSpacing = 0.sp,
)

/** Opinionated typography per look — each family is the look's signature, not just a swap:
 *  Arcade sets headings, titles and labels in a pixel face, Mosaic runs geometric sans end to
 *  end, List sets headings and titles in Rajdhani, and Showcase gives the bold headlines a serif. */
private fun typographyOf(style: AppStyle): Typography {
    // The when has no else branch, so it must name every AppStyle, and a new style fails to
    // compile until it gets a branch here.
    return when (style) {
        // These two looks share the same typography and differ only in palette.
        AppStyle.CLASSIC, AppStyle.SHELVES -> ClassicType
        // The explicit copy sets Rajdhani on titleMedium, titleSmall and labelLarge, and
        // withHeadings then restyles the display, headline and titleLarge slots. titleLarge is
        // therefore set twice, both times to Bold Rajdhani.
        AppStyle.LIST -> ClassicType.copy(
            titleLarge = ClassicType.titleLarge.copy(fontWeight = FontWeight.Bold, fontFamily = Rajdhani),
            titleMedium = ClassicType.titleMedium.copy(
                fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = Rajdhani,
            ),
            titleSmall = ClassicType.titleSmall.copy(
                fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Rajdhani,
            ),
            labelLarge = ClassicType.labelLarge.copy(
                fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = Rajdhani,
                letterSpacing = 0.6.sp,
            ),
        ).withHeadings(Rajdhani) { it.copy(fontWeight = FontWeight.Bold) }
        // Only these seven slots get the pixel face, sized from 24 down to 10. displayLarge,
        // displayMedium, headlineLarge, body text and the smaller labels keep the default family
        // and size.
        AppStyle.ARCADE -> ClassicType.copy(
            // Press Start 2P is square-bold, so each step gets its own small size.
            displaySmall = ClassicType.displaySmall.pixel(24),
            headlineMedium = ClassicType.headlineMedium.pixel(18),
            headlineSmall = ClassicType.headlineSmall.pixel(15),
            titleLarge = ClassicType.titleLarge.pixel(13),
            titleMedium = ClassicType.titleMedium.pixel(11),
            titleSmall = ClassicType.titleSmall.pixel(10),
            labelLarge = ClassicType.labelLarge.pixel(10),
        )
        // The family changes in every slot while ClassicType's weights and sizes stay.
        AppStyle.MOSAIC -> ClassicType.withAll(SpaceGrotesk)
        // Forcing Bold overrides ClassicType's Black displaySmall and ExtraBold headlineMedium, so
        // all Playfair headings render at one weight.
        AppStyle.SHOWCASE -> ClassicType.withHeadings(Playfair) { it.copy(fontWeight = FontWeight.Bold) }
    }
}

/**
 * Every role except error comes from the palette, often by lerp, which returns its first colour at
 * 0 and its second at 1. The containers form a ladder: the base container is night moved 6% toward
 * white, High 10% and Highest 14%, while Lowest moves 30% toward black. surfaceVariant and
 * surfaceContainerHigh use the same blend, so they come out as the same colour. Roles not named
 * here keep darkColorScheme's defaults.
 */
private fun colorsOf(palette: StylePalette): ColorScheme = darkColorScheme(
    primary = palette.accent, onPrimary = palette.onAccent,
    primaryContainer = lerp(palette.night, palette.accent, 0.35f),
    onPrimaryContainer = lerp(Color.White, palette.accent, 0.2f),
    secondary = palette.secondary, onSecondary = palette.night,
    secondaryContainer = lerp(palette.night, palette.secondary, 0.2f),
    onSecondaryContainer = lerp(Color.White, palette.secondary, 0.3f),
    background = palette.night, onBackground = palette.text,
    surface = palette.night, onSurface = palette.text,
    surfaceVariant = lerp(palette.night, Color.White, 0.1f),
    onSurfaceVariant = palette.muted,
    error = Color(0xFFFF8A80),
    outline = lerp(palette.night, Color.White, 0.22f),
    outlineVariant = lerp(palette.night, Color.White, 0.15f),
    // Container surfaces step up from night toward white; the lowest sinks toward black.
    surfaceContainer = lerp(palette.night, Color.White, 0.06f),
    surfaceContainerHigh = lerp(palette.night, Color.White, 0.1f),
    surfaceContainerHighest = lerp(palette.night, Color.White, 0.14f),
    surfaceContainerLow = lerp(palette.night, Color.White, 0.04f),
    surfaceContainerLowest = lerp(palette.night, Color.Black, 0.3f),
)

/** White ripples in every look, since every palette is dark. */
private val Ripple = RippleConfiguration(
    color = Color.White,
    rippleAlpha = RippleAlpha(
        draggedAlpha = 0.16f,
        focusedAlpha = 0.35f,
        hoveredAlpha = 0.08f,
        pressedAlpha = 0.3f,
    ),
)

/**
 * Wraps content so that MaterialTheme and this file's composition locals all agree on one style.
 */
@Composable
fun RecompaTheme(style: AppStyle = AppStyle.CLASSIC, content: @Composable () -> Unit) {
    // The palette is looked up once and used both for the colour scheme and for LocalPalette, so
    // direct palette reads match the scheme's colours.
    val palette = paletteOf(style)
    MaterialTheme(
        colorScheme = colorsOf(palette),
        typography = typographyOf(style),
    ) {
        // This provider sits inside MaterialTheme, so content sees these ripple, style and palette
        // values as the nearest ones.
        CompositionLocalProvider(
            LocalRippleConfiguration provides Ripple,
            LocalAppStyle provides style,
            LocalPalette provides palette,
            content = content,
        )
    }
}
