/*
 * Renders the game library as a mosaic and a port's detail page as a bento board of filled tiles.
 * MosaicLibrary splits `ui.items` into blocks of nine in landscape or five in portrait. Each Block
 * shows the block's first item as a square big tile beside a grid of the rest, and alternate
 * blocks mirror sides. A counters bar always sits at list index 0, ahead of the blocks. Every tile
 * reads selection, focus target, badges and callbacks from the shared LibraryUi. Focusing a tile
 * reports it through `onSelect`, and the selected tile carries `ui.focusTarget`. Both layouts use
 * one LazyListState, so FocusSelectedOnChange can scroll to the selected tile's block.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import io.github.obberel.recompa.R
import io.github.obberel.recompa.core.catalog.Port
import io.github.obberel.recompa.ui.theme.Accent
import io.github.obberel.recompa.ui.theme.Night

/**
 * Items per landscape block: one big tile plus eight small ones, which fill exactly two rows of a
 * four-column grid (span = 4). Block has a fixed height of two rows, so `perBlock - 1` must not
 * exceed `2 * span`.
 */
private const val PerBlock = 9
/**
 * Portrait block: one big tile plus four small ones in a two-column grid (span = 2), again at most
 * two rows.
 */
private const val PortraitPerBlock = 5
/**
 * Shared spacing between tiles. It also enters every width and height formula below, so changing
 * it keeps the big tile square and the rows aligned.
 */
private val TileGap = 8.dp

@Composable
fun MosaicLibrary(ui: LibraryUi) {
    // The orientation picks both the block size and which of the two layouts is composed.
    val portrait = isPortrait()
    val perBlock = if (portrait) PortraitPerBlock else PerBlock
    // Re-chunk only when the items or the block size change.
    val blocks = remember(ui.items, perBlock) { ui.items.chunked(perBlock) }
    // The list state is created before the portrait branch, so both layouts share it and the
    // scroll callback below works for either one.
    val listState = rememberLazyListState()
    // The index passed in is treated as a position in `ui.items`, and block k sits at list index k
    // + 1 behind the counters item. Any item in the first block scrolls to 0 so the counters stay
    // visible. With perBlock = 9, index 20 gives 1 + 20 / 9 = 3, which is the third block.
    FocusSelectedOnChange(ui, portrait) { index ->
        listState.scrollToItem(if (index < perBlock) 0 else 1 + index / perBlock)
    }

    // Portrait renders its own layout and returns, so nothing below runs for it.
    if (portrait) {
        PortraitMosaic(ui, blocks, listState)
        return
    }

    // Landscape uses a fixed 176dp menu column on the left and a weighted content column that
    // takes the rest of the width.
    Row(
        modifier = Modifier.fillMaxSize().background(Night).windowInsetsPadding(WindowInsets.safeDrawing),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The menu scrolls on its own, so a long filter list never pushes the grid around.
        Column(
            modifier = Modifier
                .width(176.dp)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(start = 22.dp, top = 16.dp, end = 8.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // The app name is shown as the menu heading, uppercased and spaced out in the accent
            // colour.
            val appName = stringResource(R.string.app_name)
            Text(
                text = appName.uppercase(),
                color = Accent,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold, letterSpacing = 4.sp),
            )
            Spacer(Modifier.height(14.dp))
            // One entry per filter. A filter missing from `filterCounts` shows "0", and only the
            // filter equal to `ui.filter` is drawn at full opacity.
            ui.filters.forEach { filter ->
                MenuEntry(
                    stringResource(filter.label),
                    (ui.filterCounts[filter] ?: 0).toString(),
                    filter == ui.filter,
                ) { ui.onFilter(filter) }
            }
            // The spacer separates the filter entries from the platform hint below.
            Spacer(Modifier.height(10.dp))
            // The hint names the current platform, or falls back to the all-platforms string when
            // `ui.platform` is null.
            val scope = ui.platform?.let { platformName(it) } ?: stringResource(R.string.list_all_platforms)
            Text(
                "L2/R2 · $scope",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Library actions are right-aligned above the search bar.
            Row(
                Modifier.fillMaxWidth().padding(end = 12.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                LibraryActions(ui)
            }

            // The search bar fills 70% of the content column width.
            ui.searchBar(Modifier.padding(top = 12.dp, end = 20.dp).fillMaxWidth(0.7f))

            // The constraints supply the real column width, so tile size follows the window and
            // not the screen. For example, 800dp gives (800 − 12 − 40) / 6 ≈ 124.7dp, while 900dp
            // would give 141.3dp and is capped at 132dp. The 12dp subtracted matches the list's
            // end padding.
            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                // A landscape block is six tiles wide with five gaps (the big tile spans two), at
                // most 132.dp a tile.
                val itemHeight = minOf(132.dp, (maxWidth - 12.dp - TileGap * 5) / 6)

                // Item 0 is the counters bar and the blocks follow it. This layout is what the
                // scroll mapping above assumes.
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().padding(end = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 12.dp),
                ) {
                    item(key = "counters") { Counters(ui, itemHeight) }
                    // Keys come from each block's first port id, so they must be unique across
                    // blocks; LazyColumn throws on duplicate keys. `chunked` never yields an empty
                    // block, so `firstOrNull` always finds an item here.
                    itemsIndexed(
                        blocks,
                        key = { _, block -> "mosaic-" + block.firstOrNull()?.port?.id.orEmpty() },
                        contentType = { _, _ -> "mosaic" },
                    ) { index, block ->
                        Block(ui, block, itemHeight, mirrored = index % 2 == 1, span = 4)
                    }
                }
            }
        }
    }
}

/**
 * Tile height comes from the screen width, not from measured constraints. The 28dp is the 14dp
 * horizontal padding on both sides. Four tiles fit across: a two-tile big tile plus one gap, one
 * gap, then two grid tiles and their gap. A 392dp screen gives (392 − 28 − 24) / 4 = 85dp.
 */
@Composable
private fun PortraitMosaic(ui: LibraryUi, blocks: List<List<PortItem>>, listState: LazyListState) {
    // Four tiles and three gaps across the padded width, at most 114.dp a tile.
    val tileHeight = minOf(114.dp, (LocalConfiguration.current.screenWidthDp.dp - 28.dp - TileGap * 3) / 4)

    // The status bars pad only the top, and the content is centred horizontally.
    Column(
        modifier = Modifier.fillMaxSize().background(Night).statusBarsPadding().padding(horizontal = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // In portrait the search bar spans the full width.
        ui.searchBar(Modifier.padding(top = 10.dp).fillMaxWidth())

        // Filter pills and library actions share one horizontally scrolling row, so any number of
        // filters fits.
        Row(
            modifier = Modifier
                .padding(start = 6.dp, end = 6.dp, top = 8.dp, bottom = 10.dp)
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each click lambda is remembered per (ui, filter), so a pill receives the same lambda
            // across recompositions until `ui` changes.
            ui.filters.forEach { filter ->
                FilterPill(filter, ui.filter == filter, label = stringResource(filter.label), onClick = remember(ui, filter) { { ui.onFilter(filter) } })
            }
            LibraryActions(ui)
        }

        // This list shares the same state and item order as the landscape list: counters first,
        // then blocks. The "mosaic-p-" key prefix keeps portrait keys apart from landscape keys.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 16.dp),
        ) {
            item(key = "counters") { Counters(ui, tileHeight) }
            itemsIndexed(
                blocks,
                key = { _, block -> "mosaic-p-" + block.firstOrNull()?.port?.id.orEmpty() },
                contentType = { _, _ -> "mosaic" },
            ) { index, block ->
                Block(ui, block, tileHeight, mirrored = index % 2 == 1, span = 2)
            }
        }
    }
}

/**
 * Fill colours for the counter tiles and the port page's stat tiles.
 */
private val Indigo = Color(0xFF5865F2)
private val Coral = Color(0xFFFF5A5F)
private val Mint = Color(0xFF3DDC97)
private val Slate = Color(0xFF2B2E38)

@Composable
internal fun MenuEntry(
    label: String,
    count: String,
    selected: Boolean,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onClick: () -> Unit,
) {
    // Transparent clickable row styled as an index entry; `selected = false`
    // only fades the label instead of disabling the row, so it stays focusable
    // and clickable.
    val interactionSource = remember { MutableInteractionSource() }
    // The same source is passed to `clickable`, so its focus events drive this flag.
    val focused by interactionSource.collectIsFocusedAsState()
    // With `indication = null`, this faint white wash is the only visual sign of focus on an
    // entry.
    val bg = if (focused) Color.White.copy(alpha = 0.1f) else Color.Transparent
    Column(
        modifier = modifier
            .background(bg)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Focus overrides the fade, so a focused unselected entry still shows at full white.
        Text(
            label, color = if (selected || focused) Color.White
                           else Color.White.copy(alpha = 0.35f),
            style = MaterialTheme.typography.headlineSmall
                .copy(fontWeight = FontWeight.Bold),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The count sits under the label and is always dimmed, whether or not the entry is
        // selected.
        Text(count, color = Color.White.copy(alpha = 0.45f),
            style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Height example: a 132dp tile gives 0.8 × 132 = 105.6dp, while an 85dp tile gives 68dp, which is
 * raised to the 84dp floor. The updates tile gets a null click while `updates` is zero or
 * `updatingAll` is true, so it stays static and cannot start a second run from here.
 */
@Composable
internal fun Counters(ui: LibraryUi, tileSize: Dp) {
    // The counter bar: ports, updates, new finds (only when there are any) and search, as
    // equal-width tinted tiles separated by [TileGap]. Height scales with [tileSize], at least 84dp.
    Row(
        Modifier.fillMaxWidth().height(maxOf(0.8f * tileSize, 84.dp)),
        horizontalArrangement = Arrangement.spacedBy(TileGap),
        verticalAlignment = Alignment.Top
    ) {
        // This counts every item in the list.
        CounterTile(this, ui.items.size.toString(), stringResource(R.string.mosaic_ports), Indigo, Color.White, null)
        // Aggregate "update everything" sweep — clickable while updates are pending, shows a busy
        // "…" while a run is in flight.
        CounterTile(
            this, if (ui.updatingAll) "…" else ui.updates.toString(), stringResource(R.string.mosaic_updates), if (ui.updates > 0) Coral else Slate, Color.White,
            ui.onUpdateAll.takeIf { ui.updates > 0 && !ui.updatingAll }
        )
        // The new-finds tile appears only when `newIds` is non-empty. It uses dark green text on
        // the mint fill and switches the filter to NEW when clicked.
        if (ui.newIds.isNotEmpty()) CounterTile(this, "+${ui.newIds.size}", stringResource(R.string.mosaic_new), Mint, Color(0xFF00331C), { ui.onFilter(Filter.NEW) })
        // Passing a null count makes this tile show the search icon instead of a number.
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
    // Focus reaches `src` only through `clickable`, so static tiles with a null `onClick` never
    // show the border.
    val focused by src.collectIsFocusedAsState()
    // The caller's RowScope is passed in explicitly because `weight` is only available in that
    // scope. The order matters: the border is applied after the background, and padding is applied
    // last, so content sits 10dp inside the border.
    val cellMod = with(scope) { Modifier.weight(1f) }
        .fillMaxHeight().background(bg)
        .then(if (onClick != null) Modifier.clickable(interactionSource = src, indication = null, onClick = onClick) else Modifier)
        .border((if (focused) 4 else 0).dp, if (focused) Color.White else Color.Transparent)
        .padding(10.dp)
    // SpaceBetween pins the value or icon to the top and the label to the bottom of the tile.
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

private fun Color.onThisColor(): Color = if (isLight()) Color(0xFF111111) else Color.White
private fun Color.titleScrim(): Color = if (isLight()) Color.White.copy(alpha = 0.72f) else Color.Black.copy(alpha = 0.40f)

/**
 * A block of the mosaic.
 *
 * The first item is a big tile (two rows high), beside a grid
 * of [span] columns with the other items.
 * [mirrored] = true → big tile on the right · false → on the left.
 */
@Composable
internal fun Block(ui: LibraryUi, items: List<PortItem>, tileSize: Dp, mirrored: Boolean, span: Int) {
    // `first()` throws on an empty list, so callers must pass a non-empty block; `chunked`
    // guarantees this.
    val loud = items.first()
    val rest = items.drop(1)

    // The row is two tiles plus one gap high, which is exactly two grid rows and the height of the
    // big tile.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(tileSize * 2 + TileGap),
        horizontalArrangement = Arrangement.spacedBy(TileGap),
        verticalAlignment = Alignment.Top
    ) {
        // big tile
        if (!mirrored) {
            // The big tile is two tiles plus a gap wide and the full row high, so it is square.
            // With tileSize = 100dp it is 208 × 208dp.
            Tile(ui, loud, Modifier.width(tileSize * 2 + TileGap).fillMaxHeight(), true)
        }

        // the grid beside it
        Column(
            modifier = Modifier.width(tileSize * span + TileGap * (span - 1)),
            verticalArrangement = Arrangement.spacedBy(TileGap),
            horizontalAlignment = Alignment.Start
        ) {
            // span must be positive; a short last chunk stays left-aligned.
            rest.chunked(span).forEach { chunk ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(TileGap),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each grid tile is a square of one tile size. A short block, such as seven
                    // items with span 4, leaves a row of two. A one-item block leaves the grid
                    // column empty but still at its full width.
                    chunk.forEach { tile ->
                        Tile(ui, tile, Modifier.size(tileSize), false)
                    }
                }
            }
        }

        // big tile, on the right
        if (mirrored) {
            // Mirrored blocks compose the grid first, which puts the big tile at the right edge.
            Tile(ui, loud, Modifier.width(tileSize * 2 + TileGap).fillMaxHeight(), true)
        }
    }
}

// Draws one library tile with its focus handling,
// hero or artwork backdrop, dimming, title, badge and favourite overlays.
@Composable
internal fun Tile(ui: LibraryUi, item: PortItem, modifier: Modifier, hero: Boolean) {
    // The interaction source feeds both `clickable` and the focus flag read by the border overlay
    // at the end.
    val interaction = remember { MutableInteractionSource() }
    val focused = interaction.collectIsFocusedAsState()
    // A port counts as playable only when it is compatible and has a recommended fork; otherwise
    // it is dimmed below.
    val playable = item.compatible && item.port.recommendedFork != null
    // Only the tile for `ui.selected` carries the focus requester. `onFocusChanged` is placed
    // ahead of `clickable`, which makes the tile focusable, so it observes that focus and reports
    // the tile as selected whenever focus lands on it. `clipToBounds` keeps the artwork inside the
    // tile.
    Box(
        modifier
            .then(if (item == ui.selected) Modifier.focusRequester(ui.focusTarget) else Modifier)
            .onFocusChanged { if (it.isFocused) ui.onSelect(item) }
            .clipToBounds()
            .clickable(interaction, indication = null) { ui.onOpen(item) },
    ) {
        // Big tiles use the hero artwork. Small tiles draw covers cropped from the top centre over
        // a platform-coloured gradient, with an empty list when the port has no art.
        if (hero) {
            PortHero(item.port, Modifier.matchParentSize())
        } else {
            Box(
                Modifier.matchParentSize()
                    .background(platformBrush(item.port.originalPlatform)),
            ) {
                FallbackImage(
                    item.port.art?.covers ?: emptyList(), Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop, alignment = Alignment.TopCenter,
                )
            }
        }
        // Dim ports that can't be played yet
        if (!playable) Box(Modifier.matchParentSize().background(Night.copy(alpha = 0.55f)))
        // Overlays are drawn in the order they are declared: backdrop, dim, gradient, text, badge,
        // favourite, focus border. The gradient darkens only the lower half, behind the title.
        Box(Modifier.matchParentSize().background(
            Brush.verticalGradient(0.5f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.75f)),
        ))
        // The text column is pinned to the bottom-left corner, over the darkest part of the
        // gradient.
        Column(Modifier.align(Alignment.BottomStart).padding(10.dp)) {
            // Big tiles show the port's title at 44dp plus a one-line facts row. Small tiles show
            // the name in at most two lines, ellipsised.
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
        // `badge` returns a (text, colour) pair or null. When present, it is drawn top-right as
        // black uppercase text on that colour.
        ui.badge(item)?.let { (text, color) ->
            Text(
                text.uppercase(), color = Color.Black,
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp)
                    .background(color).padding(horizontal = 5.dp, vertical = 2.dp),
            )
        }
        // The favourite heart goes top-left, the corner opposite the badge, so the two never
        // overlap.
        if (ui.isFavorite(item)) {
            Icon(
                Icons.Filled.Favorite,
                contentDescription = stringResource(R.string.favorite),
                tint = Color.White,
                modifier = Modifier.align(Alignment.TopStart).padding(6.dp).size(14.dp),
            )
        }
        // The focus border is a separate box drawn last, so it sits on top of the artwork and all
        // overlays.
        if (focused.value) Box(Modifier.matchParentSize().border(4.dp, Color.White))
    }
}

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
    // Stat tile fills are chosen by position: the first is indigo and the next three are slate.
    // Any tile beyond four falls back to slate through `getOrElse`.
    val back = listOf(Indigo, Slate, Slate, Slate)
    val portrait = isPortrait()

    // Scrolling is applied before the insets and padding, so the padding scrolls with the content.
    // `dpadScroll` receives the same scroll state.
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
            // The caller's header comes first, followed by the port name and game stacked beside
            // it.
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
        // Declaring the tile as a RowScope extension lets it use `weight`, so the banner takes
        // whatever width the cover leaves.
        @Composable
        fun RowScope.BannerTile() {
            Box(Modifier
                .weight(1f)
                .fillMaxHeight(),
                contentAlignment = Alignment.TopStart) {
                PortHero(port, Modifier.matchParentSize())
                // The bottom half of the banner darkens to 70% black so the overlaid title stays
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
                // The title box is capped at 360dp wide so it stays in the banner's lower-left
                // corner on wide screens.
                Box(Modifier
                    .align(Alignment.BottomStart)
                    .padding(12.dp)
                    .widthIn(max = 360.dp)) {
                    PortTitle(
                        port,
                        height = 60.dp,
                        style = MaterialTheme.typography.headlineMedium.copy(color = Color.White),
                    )
                }
            }
        }

        // The cover's width follows its height through the 2:3 ratio. A 220dp row gives about
        // 146.7dp of width, and the weighted banner gets the remaining width.
        @Composable
        fun RowScope.CoverTile() {
            Box(Modifier
                .fillMaxHeight()
                .aspectRatio(2f / 3f),
                contentAlignment = Alignment.TopStart) {
                PortCover(port, Modifier.fillMaxSize())
            }
        }
        // The hero row height is fixed, which both tiles fill through `fillMaxHeight`.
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
        // In portrait the facts and actions tile spans the full width above the stats row.
        if (portrait) {
            InfoTile(Modifier.fillMaxWidth())
        }
        // One row holds the stat tiles, and in landscape the info tile first.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TileGap),
            verticalAlignment = Alignment.Top,
        ) {
            // In landscape the info tile's weight of 2 against 1 for each stat gives it a third of
            // the width with four stats.
            if (!portrait) InfoTile(Modifier.weight(2f))
            stats.forEachIndexed { i, tile ->
                val fill = back.getOrElse(i) { Slate }
                // Stat tiles have a fixed 96dp height. SpaceBetween keeps the label at the top and
                // the value at the bottom.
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
                    // In portrait the value uses a smaller style and is cut to a single ellipsised
                    // line, so narrow tiles keep one line.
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
            // The description tile appears only when the port has a description.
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
        portTabs(item, imageWidth = 140.dp).forEach { tab ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(Slate.copy(alpha = 0.6f))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each tab's title is an accent-coloured uppercase heading, followed by the tab's
                // own content.
                Text(
                    tab.title.uppercase(),
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontWeight = FontWeight.Bold, letterSpacing = 2.sp
                    ),
                    color = Accent,
                )
                Spacer(Modifier.height(4.dp))
                // The tab's composable content is rendered inside the filled tile, below its
                // heading.
                tab.content()
            }
        }
        // Trailing space so the last tile can scroll clear of the bottom edge.
        Spacer(Modifier.height(24.dp))
    }
}

/** A rounded toggle of the portrait filter row, filled in the accent colour while [selected]. */
@Composable
internal fun FilterPill(filter: Filter, selected: Boolean, label: String, onClick: () -> Unit) {
    // `RoundedCornerShape(50)` means 50 percent, which fully rounds the ends. Clipping comes
    // before the background so the fill is pill-shaped, and the padding comes last so it sits
    // inside the clickable area.
    Text(
        label,
        Modifier.keepInView(selected).focusRing().clip(RoundedCornerShape(50))
            .background(if (selected) Accent else Slate).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color.White, style = MaterialTheme.typography.labelLarge, maxLines = 1,
    )
}
