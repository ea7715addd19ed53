package io.github.obberel.recompa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.obberel.recompa.R
import io.github.obberel.recompa.ui.theme.Night

// Draws one library tile with its focus handling,
// hero or artwork backdrop, dimming, title, badge and favourite overlays.
@Composable
private fun Tile(ui: LibraryUi, item: PortItem, modifier: Modifier, hero: Boolean) {
    // The clickable below reports focus into this same source. With its indication off, the white
    // border drawn last is the only focus cue.
    val interaction = remember { MutableInteractionSource() }
    val focused = interaction.collectIsFocusedAsState()
    // A compatible port still counts as unplayable until it has a recommended fork; such tiles get
    // the dim layer.
    val playable = item.compatible && item.port.recommendedFork != null
    // Only the selected tile carries the focus requester, so ui.focusTarget always points at one
    // tile. Gaining focus any other way also selects the tile.
    Box(
        modifier
            .then(if (item == ui.selected) Modifier.focusRequester(ui.focusTarget) else Modifier)
            .onFocusChanged { if (it.isFocused) ui.onSelect(item) }
            .clipToBounds()
            .clickable(interaction, indication = null) { ui.onOpen(item) },
    ) {
        if (hero) {
            PortHero(item.port, Modifier.matchParentSize())
        } else {
            Box(
                Modifier.matchParentSize()
                    .background(platformBrush(item.port.originalPlatform)),
            ) {
                // Missing art becomes an empty cover list rather than null.
                FallbackImage(
                    item.port.art?.covers ?: emptyList(), Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop, alignment = Alignment.TopCenter,
                )
            }
        }
        // Dim ports that can't be played yet
        if (!playable) Box(Modifier.matchParentSize().background(Night.copy(alpha = 0.55f)))
        // Clear over the top half, then darkening to 75% black at the bottom edge, so the white
        // text there stays readable over any artwork.
        Box(Modifier.matchParentSize().background(
            Brush.verticalGradient(0.5f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.75f)),
        ))
        Column(Modifier.align(Alignment.BottomStart).padding(10.dp)) {
            if (hero) {
                PortTitle(
                    item.port, 44.dp,
                    MaterialTheme.typography.titleLarge.copy(color = Color.White),
                )
                Text(
                    portFacts(item),
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White.copy(alpha = 0.85f),
                    maxLines = 1,
                )
            } else {
                Text(item.port.name, color = Color.White, maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold))
            }
        }
        // No badge text means no badge is drawn. It sits top right, clear of the favourite heart
        // at top left.
        badge(ui, item)?.let { (text, color) ->
            Text(
                text.uppercase(), color = Color.Black,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp)
                    .background(color).padding(horizontal = 5.dp, vertical = 2.dp),
            )
        }
        if (ui.isFavorite(item)) {
            Icon(
                Icons.Filled.Favorite,
                contentDescription = stringResource(R.string.favorite),
                tint = Color.White,
                modifier = Modifier.align(Alignment.TopStart).padding(6.dp).size(14.dp),
            )
        }
        // Drawn last so the focus border sits above every overlay.
        if (focused.value) Box(Modifier.matchParentSize().border(4.dp, Color.White))
    }
}
