package io.github.obberel.recompa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.obberel.recompa.core.catalog.Port
import io.github.obberel.recompa.ui.theme.Accent
import io.github.obberel.recompa.ui.theme.Night

private val Indigo = Color(0xFF5865F2)
private val Slate = Color(0xFF2B2E38)
private val TileGap = 8.dp

/**
 * The "Mosaic" port-page style. A top row of tiles — a banner [PortHero] with the title overlaid plus a portrait
 * [PortCover] — is followed by a row of info tiles ([portStats]), then the description and the tabs ([portTabs]), all
 * joined by thin gaps like a bento board.
 */
@Composable
fun MosaicPortPage(item: PortItem, header: @Composable () -> Unit) {
    val port = item.port
    val scroll = rememberScrollState()
    val stats = portStats(item)
    // Fill colours by stat index: the first stat tile is Indigo and the next three are Slate. Any
    // tile past index 3 falls back to Slate.
    val back = listOf(Indigo, Slate, Slate, Slate)
    val portrait = isPortrait()

    // The background is applied before the insets padding, so it also fills the system-bar areas.
    // The insets padding is applied after the scroll, so it scrolls with the content.
    Column(
        Modifier
            .fillMaxSize()
            .background(Night)
            .verticalScroll(scroll)
            .dpadScroll(scroll)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(TileGap),
    ) {
        // Header: the caller's header, then the name and game.
        Row(verticalAlignment = Alignment.CenterVertically) {
            header()
            Spacer(Modifier.width(16.dp))
            Column {
                Text(
                    port.name,
                    style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    port.game,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // Hero row: banner with title overlay and the 2:3 portrait cover, separated by the tile gap. Shorter in
        // portrait.
        val bannerHeight = if (portrait) 180.dp else 220.dp
        // Both tiles are declared on RowScope so they can use weight.
        @Composable
        fun RowScope.BannerTile() {
            // Weighted children are measured after unweighted ones, so the banner takes whatever
            // width the cover and the 8dp gap leave over.
            Box(Modifier
                .weight(1f)
                .fillMaxHeight(),
                contentAlignment = Alignment.TopStart) {
                PortHero(port, Modifier.matchParentSize())
                // The gradient stays clear over the top half and darkens to 70% black at the
                // bottom. It is drawn above the hero and below the title, so the white title stays
                // readable.
                Box(
                    Modifier
                        .matchParentSize()
                        .background(
                            Brush.verticalGradient(
                                0.5f to Color.Transparent,
                                1f to Color.Black.copy(alpha = 0.7f)
                            )
                        )
                )
                // The title is capped at 360dp so it does not stretch across wide banners.
                Box(Modifier
                    .align(Alignment.BottomStart)
                    .padding(12.dp)
                    .widthIn(max = 360.dp)) {
                    PortTitle(
                        port,
                        logoHeight = 60.dp,
                        titleStyle = MaterialTheme.typography.headlineMedium.copy(color = Color.White),
                    )
                }
            }
        }

        @Composable
        fun RowScope.CoverTile() {
            // Width follows from the fixed row height at 2:3, so the cover is 120dp wide when the
            // row is 180dp and about 147dp when it is 220dp.
            Box(Modifier
                .fillMaxHeight()
                .aspectRatio(2f / 3f),
                contentAlignment = Alignment.TopStart) {
                PortCover(port, Modifier.fillMaxSize())
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .height(bannerHeight),
            horizontalArrangement = Arrangement.spacedBy(TileGap),
            verticalAlignment = Alignment.Top,
        ) {
            BannerTile()
            CoverTile()
        }

        // Facts and actions tile: full width above the stats in portrait, otherwise leading the stats row.
        val InfoTile: @Composable (Modifier) -> Unit = { modifier ->
            Column(
                modifier
                    .background(Slate)
                    .padding(12.dp)
            ) {
                Text(portFacts(item), style = MaterialTheme.typography.labelLarge, color = Accent)
                PortActions(item)
            }
        }
        // In portrait the info tile sits on its own row, so the stat tiles share the full width
        // between them.
        if (portrait) {
            InfoTile(Modifier.fillMaxWidth())
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TileGap),
            verticalAlignment = Alignment.Top,
        ) {
            // In landscape the info tile weighs 2 against 1 for each stat tile. With four stats it
            // gets a third of the width left after the gaps.
            if (!portrait) InfoTile(Modifier.weight(2f))
            stats.forEachIndexed { i, tile ->
                val fill = back.getOrElse(i) { Slate }
                // Every stat tile has the same fixed 96dp height. SpaceBetween keeps the label at
                // the top and the value at the bottom.
                Column(
                    Modifier
                        .weight(1f)
                        .height(96.dp)
                        .background(fill)
                        .padding(12.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        tile.label.uppercase(),
                        style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.5.sp),
                        color = Color.White.copy(alpha = 0.75f)
                    )
                    // A single ellipsized line keeps long values inside the fixed-height tile. The
                    // smaller style in portrait suits the narrower tiles there.
                    Text(
                        tile.value,
                        style = (if (portrait) MaterialTheme.typography.titleMedium else MaterialTheme.typography.headlineSmall).copy(
                            fontWeight = FontWeight.Bold
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        // Description as a filled tile.
        port.description?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Slate.copy(alpha = 0.6f))
                    .padding(14.dp)
            )
        }

        // Each tab in its own full-width filled tile.
        portTabs(item, overviewClamp = 140.dp).forEach { tab ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Slate.copy(alpha = 0.6f))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    tab.title.uppercase(),
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontWeight = FontWeight.Bold, letterSpacing = 2.sp
                    ),
                    color = Accent,
                )
                // This adds to the column's 4dp spacing, giving an 8dp gap between the tab title
                // and its content.
                Spacer(Modifier.height(4.dp))
                tab.content()
            }
        }
        // With the 8dp tile gap before it, the page ends 32dp below the last tile.
        Spacer(Modifier.height(24.dp))
    }
}
