/*
 * Draws the library as horizontal shelves of port tiles over a crossfading hero image, and draws a
 * port detail page in the same style. ShelvesLibrary builds the shelf list from LibraryUi and
 * keeps a map of LazyListState by shelf key, which it shares with shelfRow. When
 * FocusSelectedOnChange fires, it scrolls the column, the row or the grid to the selected item.
 * ShelfTile reports focus back through ui.onSelect, which changes the selection that drives the
 * hero and the facts panel, and it sends clicks to ui.onOpen. UnderlineTab is the tab control for
 * both the filter bar and the page's tab row, and ShelvesPortPage remembers its chosen tab index
 * per port id.
 */
package io.github.obberel.recompa.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.obberel.recompa.R
import io.github.obberel.recompa.ui.theme.Accent
import io.github.obberel.recompa.ui.theme.Night

@Composable
fun ShelvesLibrary(ui: LibraryUi) {
    val selected = ui.selected
    // atHome is true only with the ALL filter, no platform chosen and no search running. Only then
    // are the Installed and New shelves put in front, so a filtered or searched view shows
    // platform shelves alone.
    val atHome = ui.filter == Filter.ALL && ui.platform == null && !ui.searching
    val installedTitle = stringResource(R.string.shelf_installed)
    val newTitle = stringResource(R.string.shelf_new)
    // Maps each platform slug to its display name, for use as shelf titles. Remember keys compare
    // by equality, so rebuilding this map with the same contents each recomposition does not
    // rebuild the shelves; a changed name does.
    val names = ui.platforms.associate { (slug, _) -> slug to platformName(slug) }

    // The shelf list is rebuilt only when items, statuses, atHome or the name map changes;
    // otherwise the same list instance is reused across recompositions.
    val shelves = remember(ui.items, ui.statuses, atHome, names) {
        buildList {
            if (atHome) {
                // takeIf drops an empty result, so no blank Installed or New shelf appears. An
                // item can sit in one of these shelves and in its platform shelf at the same time.
                ui.items.filter(ui::isInstalled)
                    .takeIf { it.isNotEmpty() }?.let { add(Shelf("installed", installedTitle, it)) }
                ui.items.filter { it.port.id in ui.newIds }
                    .takeIf { it.isNotEmpty() }?.let { add(Shelf("new", newTitle, it)) }
            }
            // groupBy gives one shelf per platform that has items, ordered by that platform's
            // index in ui.platforms. A slug missing from ui.platforms gets -1 and sorts first. For
            // example, with platforms [a, b] and groups b, x, a, the order is x, a, b. The "p:"
            // prefix keeps keys apart from "installed" and "new", and the title falls back to the
            // raw slug.
            ui.items.groupBy { it.port.originalPlatform }.entries
                .sortedBy { entry -> ui.platforms.indexOfFirst { it.first == entry.key } }
                .forEach { (slug, all) -> add(Shelf("p:$slug", names[slug] ?: slug, all)) }
        }
    }

    // Only platform shelves are searched, so a selection that is also in Installed or New scrolls
    // to its platform shelf. The result is -1 with no selection or when the item is in no shelf.
    val selectedShelf = shelves.indexOfFirst { shelf ->
        shelf.key.startsWith("p:") && shelf.items.any { it == selected }
    }
    val listState = rememberLazyListState()
    val rowStates = remember { mutableMapOf<String, LazyListState>() }
    // Portrait with a single shelf shows it as a wrapped grid.
    val portrait = isPortrait()
    // The grid is used only in portrait with exactly one shelf, as when a filter leaves one
    // platform. At home, with Installed or New plus a platform shelf, the column is kept.
    val grid = portrait && shelves.size == 1
    val gridState = rememberLazyGridState()
    // Scrolls the selection into view: the grid directly, otherwise the column
    // to the selected platform shelf and that shelf's row to the item.
    FocusSelectedOnChange(ui, grid) {
        if (grid) {
            // indexOfFirst gives -1 when the selection is not in the grid; coerceAtLeast(0) turns
            // that into a scroll to the first tile rather than an invalid index.
            gridState.scrollToItem(
                shelves[0].items.indexOfFirst { it == selected }.coerceAtLeast(0),
            )
        } else if (selectedShelf >= 0) {
            // Scrolls the outer column first, then the row's own state. getOrPut creates that
            // state if the row has none yet and stores it under the shelf key in the map shared
            // with shelfRow, so the scroll lands on the instance the row uses.
            listState.scrollToItem(selectedShelf)
            val row = shelves[selectedShelf]
            rowStates.getOrPut(row.key) { LazyListState() }
                .scrollToItem(row.items.indexOfFirst { it == selected }.coerceAtLeast(0))
        }
    }

    Box(Modifier.fillMaxSize().background(Night)) {
        // Crossfade is keyed on the selected port, so moving between tiles fades the old hero into
        // the new one over 400 ms; with no selection the slot stays empty. The portrait hero takes
        // the top 34% of the height, which matches the 0.34 stop where the gradient below turns
        // solid Night.
        Crossfade(selected?.port, animationSpec = tween(400), label = "shelves-hero") { port ->
            port?.let {
                PortHero(it, Modifier.fillMaxWidth().fillMaxHeight(if (portrait) 0.34f else 0.75f))
            }
        }
        // Portrait fades the hero vertically into the canvas; landscape fades
        // it from the left, under the title and facts column.
        if (portrait) {
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0f to Night.copy(alpha = 0.85f),
                        0.10f to Night.copy(alpha = 0.55f),
                        0.20f to Night.copy(alpha = 0.35f),
                        0.34f to Night,
                    ),
                ),
            )
        } else {
            // Landscape stacks two overlays. This one darkens from the left under the text column.
            // The next one fades vertically to solid Night at 62% of the height, so the shelves
            // sit on a plain background.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        0f to Night.copy(alpha = 0.95f),
                        0.55f to Night.copy(alpha = 0.4f),
                        1f to Color.Transparent,
                    ),
                ),
            )
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(0.3f to Color.Transparent, 0.62f to Night),
                ),
            )
        }

        // A local composable that closes over ui. Landscape places it inside the top bar, and
        // portrait places it on its own line under the bar.
        @Composable
        fun FilterRow(modifier: Modifier) {
            Row(
                modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                ui.filters.forEach { f ->
                    val action = remember(ui, f) { { ui.onFilter(f) } }
                    UnderlineTab(
                        label = stringResource(f.label),
                        selected = f == ui.filter,
                        onClick = action,
                    )
                }
            }
        }

        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            Row(
                Modifier.fillMaxWidth().padding(
                    start = if (portrait) 18.dp else 28.dp,
                    end = if (portrait) 4.dp else 12.dp,
                    top = 6.dp,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.app_name).uppercase(),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp,
                    ),
                )
                // In landscape the filters fill the free width between the title and the actions.
                // In portrait a weighted Spacer keeps the actions at the end while the filters
                // move below.
                if (portrait) Spacer(Modifier.weight(1f)) else FilterRow(Modifier.weight(1f).padding(start = 20.dp))
                LibraryActions(ui, iconOnly = true)
            }

            if (portrait) FilterRow(Modifier.fillMaxWidth().padding(horizontal = 18.dp))
            // searchBar is a slot supplied by ui; in landscape it is limited to 60% of the width.
            ui.searchBar(Modifier.padding(horizontal = 28.dp, vertical = 4.dp).fillMaxWidth(if (portrait) 1f else 0.6f))

            // Facts of the selected port, above the shelves.
            if (selected != null && !ui.secondShowing) {
                // The facts panel is shown only when an item is selected and ui.secondShowing is
                // false. In landscape it is limited to 55% of the width, over the darkened left
                // side of the hero.
                Column(Modifier.padding(start = 28.dp, end = 28.dp, top = 6.dp).fillMaxWidth(if (portrait) 1f else 0.55f)) {
                    PortTitle(selected.port, height = 56.dp, style = MaterialTheme.typography.headlineMedium)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        portFacts(selected),
                        color = Color.White.copy(alpha = 0.75f),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Short description, clamped to two lines.
                    selected.port.description?.let {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            it,
                            color = Color.White.copy(alpha = 0.8f),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Controls legend.
                    Spacer(Modifier.height(8.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // A legend of button labels: Select shows the current sort's label, and
                        // L2/R2 shows the chosen platform's name, or a generic hint when no
                        // platform is chosen.
                        ButtonHint("A", stringResource(R.string.hint_open))
                        ButtonHint("Y", stringResource(R.string.favorite))
                        ButtonHint("Select", stringResource(ui.sort.label))
                        ButtonHint("L2/R2", ui.platform?.let { platformName(it) } ?: stringResource(R.string.hint_platform))
                    }
                }
            }

            // Empty items show the emptyState slot. Otherwise the grid or the column is shown,
            // weighted to take the remaining height so it scrolls inside that space rather than
            // growing the outer Column.
            if (ui.items.isEmpty()) {
                ui.emptyState(Modifier.weight(1f))
            } else if (grid) {
                // Portrait: one wrapped grid of the single shelf under its title row.
                val row = shelves[0]
                Row(
                    Modifier.padding(start = 28.dp, top = 10.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(row.title, color = Color.White, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        row.items.size.toString(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                val gridItems = row.items
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(150.dp),
                    state = gridState,
                    contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    // Port ids key the cells, and lazy keys must be unique, so a port may appear
                    // only once in this shelf. Only the selected tile takes ui.focusTarget, so at
                    // most one requester is attached here.
                    items(gridItems.size, key = { gridItems[it].port.id }) { index ->
                        val item = gridItems[index]
                        ShelfTile(ui, item, item == selected, focusTarget = item == selected)
                    }
                }
            } else {
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(top = 10.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    // Shelf keys are unique because "installed" and "new" appear at most once each
                    // and groupBy yields distinct slugs for the "p:" keys.
                    items(shelves.size, key = { shelves[it].key }) { index ->
                        shelfRow(shelves, index, selectedShelf, rowStates, ui, selected)
                    }
                }
            }
        }
    }
}

// Shelf tile: scales up and gets a white border while focused, dims ports
// that are not playable, and marks the selection with an Accent bar.
@Composable
internal fun ShelfTile(ui: LibraryUi, item: PortItem, selected: Boolean, focusTarget: Boolean, modifier: Modifier = Modifier.width(168.dp)) {
    // The tile owns this interaction source so it can read its focus state. The same source is
    // passed to clickable, which makes the tile focusable, and indication = null removes the
    // default press effect.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val scale by animateFloatAsState(if (focused) 1.07f else 1f, label = "tile-scale")
    val shape = RoundedCornerShape(8.dp)
    // A tile counts as playable only when it is compatible and has a recommended fork; otherwise
    // its hero is drawn at 45% alpha.
    val playable = item.compatible && item.port.recommendedFork != null
    // Modifier order matters here. The scale layer comes before border and clip, so the border
    // grows with the tile. onFocusChanged sits before clickable so it sees that node's focus, and
    // the isFocused check ignores the initial unfocused report, so only gaining focus calls
    // onSelect.
    Box(
        modifier
            .aspectRatio(16f / 9f)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .then(if (focusTarget) Modifier.focusRequester(ui.focusTarget) else Modifier)
            .onFocusChanged { if (it.isFocused) ui.onSelect(item) }
            .border(if (focused) 3.dp else 0.dp, if (focused) Color.White else Color.Transparent, shape)
            .clip(shape)
            .clickable(interactionSource = interaction, indication = null) { ui.onOpen(item) },
    ) {
        PortHero(item.port, Modifier.matchParentSize().graphicsLayer { alpha = if (playable) 1f else 0.45f })
        // A dark gradient over the lower part of the tile keeps the white caption readable on any
        // artwork.
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0.35f to Color.Transparent,
                    1f to Color.Black.copy(alpha = 0.8f),
                ),
            ),
        )
        // Title caption anchored bottom-left, with a capped width.
        Box(Modifier.align(Alignment.BottomStart).padding(8.dp).widthIn(max = 140.dp)) {
            PortTitle(item.port, height = 30.dp, style = MaterialTheme.typography.labelLarge.copy(color = Color.White))
        }
        // badge returns a label and color pair, or null for no badge; the badge sits in the
        // top-end corner.
        ui.badge(item)?.let { (label, color) ->
            CornerBadge(label, color, Modifier.align(Alignment.TopEnd).padding(6.dp))
        }
        // The favorite heart sits top-start, so it does not overlap the badge in the opposite
        // corner.
        if (ui.isFavorite(item)) {
            Icon(
                Icons.Filled.Favorite,
                contentDescription = stringResource(R.string.favorite),
                tint = Color(0xFFFF6B8A),
                modifier = Modifier.align(Alignment.TopStart).padding(6.dp).height(16.dp),
            )
        }
        // The Accent bar marks selection separately from the white focus border, so the selected
        // item stays marked while focus is elsewhere, such as in the filter bar.
        if (selected) {
            Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp).background(Accent))
        }
    }
}

// Plain underline tab with no pill. Shared by the port page tab row and the
// shelves filter bar; the underline draws under selection only.
@Composable
fun UnderlineTab(label: String, selected: Boolean, color: Color = Color.White, onClick: () -> Unit) {
    // Focus is read from this source, which clickable also uses, and drives both the fill and the
    // full-strength text.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Column(
        Modifier
            .keepInView(selected)
            .clip(RoundedCornerShape(6.dp))
            // Focus shows as a faint fill; the underline marks selection.
            .background(if (focused) Color.White.copy(alpha = 0.16f) else Color.Transparent)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label dims to 55% alpha unless the tab is selected or focused.
        Text(
            label,
            color = if (selected || focused) color else color.copy(alpha = 0.55f),
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
        )
        // The spacer and the 2 dp bar are always laid out, with the bar 0 dp wide when unselected,
        // so every tab keeps the same height and the row does not shift when the selection moves.
        Spacer(Modifier.height(3.dp))
        Box(Modifier.width(if (selected) 24.dp else 0.dp).height(2.dp).background(color))
    }
}

// Port page in the shelves style: hero backdrop, title and facts, actions,
// then a tab row whose selected tab's content is shown below it.
@Composable
fun ShelvesPortPage(item: PortItem, header: @Composable () -> Unit) {
    val port = item.port
    // Builds the page's tab list with 150 dp images; the tab index below selects from it.
    val tabs = portTabs(item, imageWidth = 150.dp)

    // The tab index is saved under the port id, so it survives configuration changes and resets to
    // 0 when another port is shown.
    var tab by rememberSaveable(port.id) { mutableStateOf(0) }
    val scroll = rememberScrollState()
    val portrait = isPortrait()

    Box(Modifier.fillMaxSize().background(Night)) {
        if (portrait) {
            // The portrait hero covers the top 42% of the screen, and the gradient turns solid
            // Night at that same 0.42 stop.
            PortHero(port, Modifier.fillMaxWidth().fillMaxHeight(0.42f))
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(0.12f to Night.copy(alpha = 0.2f), 0.42f to Night),
                ),
            )
        } else {
            // In landscape the hero fills the screen, darkened strongly from the left for the text
            // and faded to Night toward the bottom.
            PortHero(port, Modifier.fillMaxSize())
            Box(
                Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        0f to Night.copy(alpha = 0.97f),
                        0.5f to Night.copy(alpha = 0.6f),
                        1f to Night.copy(alpha = 0.1f),
                    ),
                ),
            )
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(0.35f to Color.Transparent, 0.75f to Night),
                ),
            )
        }

        // Insets and padding are applied inside the scrolling content, so they scroll with it.
        // dpadScroll receives the same ScrollState as verticalScroll.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .dpadScroll(scroll)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = if (portrait) 20.dp else 32.dp, vertical = 12.dp),
        ) {
            // The caller's header is drawn first, at the top of the scrolling content.
            header()
            // Portrait: push the title below the hero.
            if (portrait) Spacer(Modifier.height(96.dp))
            // In landscape the title block is limited to 60% of the width, matching the darkened
            // left side of the hero.
            Column(Modifier.fillMaxWidth(if (portrait) 1f else 0.6f).padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PortTitle(port, height = 80.dp, style = MaterialTheme.typography.displaySmall)
                Text(
                    listOf(port.game, portFacts(item)).joinToString(" · "),
                    color = Color.White.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.labelLarge,
                )
                port.description?.let {
                    Text(
                        it,
                        color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The actions and stats follow the description inside the same 8 dp spaced column.
                PortActions(item)
                PortStats(item)
            }
            Spacer(Modifier.height(20.dp))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Clicking a tab only stores its index; the content band below reads that index on
                // the next recomposition.
                tabs.forEachIndexed { i, t ->
                    UnderlineTab(t.title, selected = i == tab, onClick = { tab = i })
                }
            }
            Spacer(Modifier.height(12.dp))
            // Selected tab's content on a tonal band.
            Box(
                Modifier
                    .widthIn(max = 880.dp)
                    .background(Night.copy(alpha = 0.7f), RoundedCornerShape(8.dp))
                    .padding(16.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // getOrNull returns null for an index past the end of the tab list, for
                    // example a saved index larger than this port's tab count, so the band is
                    // drawn empty instead of throwing.
                    tabs.getOrNull(tab)?.content?.invoke()
                }
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}
