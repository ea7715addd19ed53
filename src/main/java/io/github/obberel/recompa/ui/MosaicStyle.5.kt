package io.github.obberel.recompa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.obberel.recompa.R

/**
 * The Mosaic skin. It bypasses the generic list/detail layouts and drives [LibraryUi] directly.
 */
@Composable
fun MosaicStyle(ui: LibraryUi, modifier: Modifier = Modifier) {
    // An open detail replaces the whole home screen, counters included.
    if (ui.detail != null) {
        Box(modifier) { ContentCard(ui = ui) }
    } else {
        MosaicHome(ui, modifier)
    }
}

@Composable
private fun MosaicHome(ui: LibraryUi, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier) {
        // U = a "unit" of the slider scale (recomputed on resize). Every tile height/band is
        // U times a small integer — a relative layout that adapts to the window.
        val u = maxHeight / (2 * GRID + PITCH * TOTAL + GAP * TOTAL)
        Column(Modifier.fillMaxSize()) {
            Counters(ui, u)

            // Populate from the source but drop anything not currently visible on Steam
            // (not installed + non-favorite). A freshly-detected install still counts —
            // LibraryUi.fromResolved marks it new while keeping installState = INSTALLED.
            val visibleGames = ui.items.filter(LibraryUiItem::isVisibleOnSteam)
            val slot = Slot(u)
            val seed = Seed(
                ordered = visibleGames.map(LibraryUiItem::game).sortedBy(Game::title),
                pick = visibleGames.associateBy({ it.game.id }, LibraryUiItem::coverRef).filterValues { it != null }
            )

            SlidingPuzzle(
                modifier = Modifier.fillMaxWidth().weight(1f),
                gridCols = GRID,
                gridRows = GRID,
                pitch = slot.pitch,
                gap = slot.gap,
                seed = seed
            ) { game ->
                PuzzleTile(game, slot, ui.onSelect)
            }
        }
    }
}

/** Relative grid scaler — tile positions are small int bands times [gap]/[pitch] (slider scale). */
private class Slot(u: Dp) {
    val gap = (GAP * u.value).dp
    val pitch = (PITCH * u.value).dp
}

@Composable
private fun Counters(ui: LibraryUi, u: Dp) {
    // The counter bar: ports, updates, new finds (only when there are any) and search, as
    // equal-width tinted tiles separated by [TileGap]. Height scales with [u], at least 84dp.
    Row(
        Modifier.fillMaxWidth().height(maxOf(0.8f * u, 84.dp)),
        horizontalArrangement = Arrangement.spacedBy(TileGap),
        verticalAlignment = Alignment.Top
    ) {
        // This counts every item, including ones the puzzle filters out as not visible.
        CounterTile(this, ui.items.size.toString(), stringResource(R.string.mosaic_ports), Indigo, Color.White, null)
        // Aggregate "update everything" sweep — clickable while updates are pending, shows a busy
        // "…" while a run is in flight.
        CounterTile(
            this, if (ui.updatingAll) "…" else ui.updates.toString(), stringResource(R.string.mosaic_updates), if (ui.updates > 0) Coral else Slate, Color.White,
            ui.onUpdateAll.takeIf { ui.updates > 0 && !ui.updatingAll }
        )
        // The new-finds tile is omitted rather than shown with zero. Tapping it applies the NEW
        // filter.
        if (ui.newIds.isNotEmpty()) CounterTile(this, "+${ui.newIds.size}", stringResource(R.string.mosaic_new), Mint, Color(0xFF00331C), { ui.onFilter(Filter.NEW) })
        CounterTile(this, null, stringResource(R.string.search), Slate, Color.White, ui.onSearch)
    }
}

/** A counters-bar tile of equal weight; a non-null [count] renders as a bold value, a null one as
 *  a search icon. [onClick] null = a static display tile. Shows a white border while focused. */
@Composable
private fun CounterTile(
    scope: RowScope, count: String?, label: String, bg: Color, fg: Color, onClick: (() -> Unit)?
) {
    // The click shares this interaction source, so a focused tile can be highlighted.
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    // weight exists only in RowScope, which is why the caller passes its scope in.
    val cellMod = with(scope) { Modifier.weight(1f) }
        .fillMaxHeight().background(bg)
        .then(if (onClick != null) Modifier.clickable(interactionSource = src, indication = null, onClick = onClick) else Modifier)
        .border((if (focused) 4 else 0).dp, if (focused) Color.White else Color.Transparent)
        .padding(10.dp)
    Column(cellMod, verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.Start) {
        if (count != null) {
            Text(count, color = fg, style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.Bold))
        } else {
            Icon(imageVector = Icons.Filled.Search, contentDescription = null, tint = fg)
        }
        Text(label, color = fg.copy(alpha = 0.85f), maxLines = 2, style = MaterialTheme.typography.labelMedium)
    }
}

// --- Contrast-safe palette: the chosen colour fills the tile; text picks black or white. ---

private fun Color.isLight(): Boolean =
    0.2126f * red + 0.7152f * green + 0.0722f * blue > 0.6f

/**
 * Relative luminance is computed on the unlinearised channels. Coral gives 0.2126·1 + 0.7152·0.353
 * + 0.0722·0.373 ≈ 0.49, which counts as dark and takes white text. Mint gives ≈ 0.71, which
 * counts as light and takes dark text.
 */
private fun Color.onThisColor(): Color = if (isLight()) Color(0xFF111111) else Color.White
private fun Color.titleScrim(): Color = if (isLight()) Color.White.copy(alpha = 0.72f) else Color.Black.copy(alpha = 0.40f)

private val Indigo = Color(0xFF5865F2)
private val Coral = Color(0xFFFF5A5F)
private val Mint = Color(0xFF3DDC97)
private val Slate = Color(0xFF2B2E38)

private val TileGap = 8.dp
