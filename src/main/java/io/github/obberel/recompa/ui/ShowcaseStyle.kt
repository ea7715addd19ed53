/*
 * Draws a carousel-style library screen and a single port's detail page in Compose.
 * ShowcaseLibrary reads everything from LibraryUi and keeps selection and scrolling in step both
 * ways. A selection change scrolls the row. A finished drag or fling selects whichever case ended
 * centred, and d-pad focus on a case selects it. Each Case reads the shared LazyListState on every
 * frame to work out its own tilt and scale. ShowcasePortPage puts the tilted cover beside the
 * scrolling info column in landscape, or inside that column in portrait.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import io.github.obberel.recompa.R
import io.github.obberel.recompa.ui.theme.Accent
import io.github.obberel.recompa.ui.theme.Night
import io.github.obberel.recompa.ui.theme.Playfair

import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

import kotlin.math.abs

private val CaseWidth = 124.dp

/**
 * All content and callbacks come from ui, so a recomposition with a new LibraryUi redraws the
 * filters, the row and the caption together.
 */
@Composable
fun ShowcaseLibrary(ui: LibraryUi) {
    val selected = ui.selected
    // One list state is shared by the LazyRow, the snap fling, every Case's graphicsLayer and the
    // settle collector, so all of them read the same scroll positions.
    val state = rememberLazyListState()

    // Scroll target handed to FocusSelectedOnChange to bring the selected case on screen.
    val scrollToCase: suspend (Int) -> Unit = remember(state) { { idx -> state.scrollToItem(idx) } }
    FocusSelectedOnChange(ui, keys = emptyArray(), scrollToIndex = scrollToCase)

    // Keep the selected case centred when selection changes.
    LaunchedEffect(ui.selectedIndex) {
        // Only non-negative indices are scrolled to, so having no selection leaves the row where
        // it is.
        if (ui.selectedIndex >= 0) state.animateScrollToItem(ui.selectedIndex)
    }

    // Touch: once a drag-started scroll settles, select the case that ended up centred.
    val rememberedUi = rememberUpdatedState(ui)
    val isDragged by state.interactionSource.collectIsDraggedAsState()
    // The flag is raised only when a drag starts and cleared at the next settle. Programmatic
    // scrolls, such as the animateScrollToItem above, never raise it, so they cannot feed back
    // into a new selection.
    val isFlinging = remember { mutableStateOf(false) }
    LaunchedEffect(isDragged) { if (isDragged) isFlinging.value = true }
    LaunchedEffect(state) {
        // snapshotFlow emits each change of isScrollInProgress, and the filter keeps only the
        // moments scrolling stops. The initial false value is ignored because the flag is not yet
        // set.
        snapshotFlow { state.isScrollInProgress }.filter { !it }.collect {
            if (!isFlinging.value) return@collect
            isFlinging.value = false
            launch {
                val info = state.layoutInfo
                // Midpoint of the viewport in the same coordinates as item offsets. With start 0
                // and end 1000 it is 500, and a case at offset 440 with size 124 spans 440..564,
                // so it counts as centred.
                val center = (info.viewportStartOffset + info.viewportEndOffset) / 2
                // Both ends are inclusive, so a midpoint on a shared edge picks the first matching
                // visible item. A midpoint that falls in the 2dp gap matches nothing and leaves
                // the selection unchanged.
                val centredIndex = info.visibleItemsInfo
                    .firstOrNull { center >= it.offset && center <= it.offset + it.size }
                    ?.index ?: return@launch
                val current = rememberedUi.value
                // The items may have changed since layout, so an index that is out of range is
                // dropped instead of throwing.
                val item = current.items.getOrNull(centredIndex) ?: return@launch
                // Selecting only on a real change avoids re-running onSelect, and the scroll it
                // triggers, for the case that is already selected.
                if (current.selectedIndex != centredIndex) current.onSelect(item)
            }
        }
    }

    // The solid Night fill sits underneath the radial gradient, which fades from a lighter centre
    // into the same colour.
    Box(
        Modifier
            .fillMaxSize()
            .background(Night)
            .background(
                Brush.radialGradient(
                    listOf(Color(0xFF2C2F3A), Night),
                    radius = 1400f,
                ),
            ),
    ) {
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Orientation decides whether the filter strip sits in the top bar or on its own row,
            // and it also sets the side paddings and the search width.
            val portrait = isPortrait()

            // A composable lambda, so one strip definition serves both placements. Only one
            // placement is composed for a given orientation, so its remembered scroll state
            // belongs to that call site.
            val filterStrip = @Composable { mod: Modifier ->
                Row(
                    mod
                        .clip(RoundedCornerShape(50))
                        .background(Color.White.copy(alpha = 0.07f))
                        .horizontalScroll(rememberScrollState())
                        .padding(3.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The segment whose filter equals ui.filter is drawn as selected; tapping any
                    // segment hands that filter to ui.onFilter.
                    ui.filters.forEach { f ->
                        Segment(stringResource(f.label), f == ui.filter) { ui.onFilter(f) }
                    }
                }
            }

            // Top bar: app title, the filter strip (landscape only) and the library actions.
            Row(
                Modifier.fillMaxWidth().padding(
                    start = if (portrait) 18.dp else 24.dp,
                    top = 8.dp,
                    end = if (portrait) 4.dp else 12.dp,
                ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge.copy(fontFamily = Playfair))
                // In portrait a weighted spacer pushes the actions to the end; in landscape the
                // weighted filter box takes that space instead.
                if (portrait) Spacer(Modifier.weight(1f))
                else Box(Modifier.padding(start = 18.dp, end = 8.dp).weight(1f)) { filterStrip(Modifier) }
                LibraryActions(ui, iconOnly = true)
            }
            if (portrait) filterStrip(Modifier.align(Alignment.CenterHorizontally).padding(
                    horizontal = 16.dp,
                    vertical = 4.dp
                ))
            // The search bar spans the full width in portrait and 60% of it in landscape.
            ui.searchBar(
            Modifier.align(Alignment.CenterHorizontally).padding(
                start = 16.dp,
                top = 4.dp,
                end = 16.dp,
                bottom = 0.dp
            ).fillMaxWidth(if (portrait) 1f else 0.6f))

            if (ui.items.isEmpty()) {
                // With no items, the empty state takes the weighted space the carousel would have
                // used, so the layout below keeps its position.
                ui.emptyState(Modifier.weight(1f))
            } else {
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    // Cases are drawn larger when the band is taller than it is wide.
                    val caseW = if (maxHeight > maxWidth) CaseWidth * 1.35f else CaseWidth
                    // Equal side padding lets the first and last cases reach the centre. For a
                    // 400dp band with 124dp cases it is 138dp; bands narrower than a case get 0.
                    val side = ((maxWidth - caseW) / 2).coerceAtLeast(0.dp)
                // A thin rail below the cases across the whole width, offset with the case size.
                Box(
                    Modifier.align(Alignment.Center).padding(top = 150.dp * (caseW / CaseWidth)).fillMaxWidth().height(1.dp).background(
                            Brush.horizontalGradient(
                                listOf(
                                    Color.Transparent,
                                    Color.White.copy(alpha = .25f),
                                    Color.Transparent
                                )
                            )
                        ),
                )
                // Snap to the nearest case's centre on every fling so the
                // selection can only ever land centred.
                val snap = rememberSnapFlingBehavior(state, SnapPosition.Center)
                LazyRow(
                    Modifier.fillMaxSize(),
                    state = state,
                    contentPadding = PaddingValues(horizontal = side), // centred
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    flingBehavior = snap,
                ) {
                    // Items are keyed by port id, so ids must be unique; LazyRow rejects duplicate
                    // keys.
                    itemsIndexed(ui.items, key = { _, p -> p.port.id }) { index, item ->
                        Case(ui, item, index, state, caseW)
                    }
                }
            }
            }

            // Caption + action hints under the carousel.
            selected?.let { sel ->
                Text(
                    sel.port.name,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                    textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = MaterialTheme.typography.headlineSmall.copy(fontFamily = Playfair),
                )
                // The uppercase facts line is hidden while ui.secondShowing is true.
                if (!ui.secondShowing) Text(
                    portFacts(sel).uppercase(),
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 1.5.sp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                FlowRow(
                    Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    ButtonHint("A", stringResource(R.string.hint_open))
                    ButtonHint("Y", stringResource(R.string.favorite))
                    ButtonHint("Select", stringResource(ui.sort.label))
                    // Position counter that is 1-based for display, so a selectedIndex of 4 in 20
                    // items shows "5 / 20".
                    Text("${ui.selectedIndex + 1} / ${ui.items.size}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * The interaction source is passed to clickable, which reports focus on it, so d-pad focus
 * lightens the segment; indication is null, so only these colours show state. Selected takes
 * precedence over focused.
 */
@Composable
private fun Segment(label: String, selected: Boolean, onClick: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    Text(
        label,
        // Keep the selected segment scrolled into view.
        modifier = Modifier.keepInView(selected)
            .clip(RoundedCornerShape(50))
            .background(when {
                selected -> Color.White
                focused -> Color.White.copy(alpha = 0.2f)
                else -> Color.Transparent
            })
        .clickable(src, indication = null, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = if (selected) Color.Black else Color.White.copy(alpha = if (focused) 1f else 0.7f),
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Cases farther from the selection get a lower zIndex, so nearer cases overlap farther ones and
 * the selected case (zIndex 0) draws on top.
 */
@Composable
internal fun Case(ui: LibraryUi, item: PortItem, i: Int, state: LazyListState, caseW: Dp) {
    val distance = abs(i - ui.selectedIndex)
    val modifier = Modifier.width(caseW).zIndex(-distance.toFloat())
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier
            .graphicsLayer {
                // Each case turns to face the centre and shrinks the further
                // it sits from it; recomputed on every scroll frame.
                val info = state.layoutInfo.visibleItemsInfo.firstOrNull { it.index == i }
                // t is the case's centre offset from the viewport centre in units of its own
                // width. A case not in the visible list gets 0, meaning full-front and full size.
                val t = if (info == null) 0f else {
                    val vpCenter = (state.layoutInfo.viewportStartOffset + state.layoutInfo.viewportEndOffset) / 2f
                    (info.offset + info.size / 2f - vpCenter) / info.size
                }
                // Example: a 124px case whose centre sits 186px right of the viewport centre has t
                // = 1.5, so rotationY = -48° and scale = 1.18 - 0.21 = 0.97. Rotation reaches its
                // ±60° clamp at |t| = 1.875.
                rotationY = (-t * 32f).coerceIn(-60f, 60f)
                val s = (1.18f - abs(t) * 0.14f).coerceIn(0.72f, 1.18f)
                // Scaling the camera distance by density keeps the perspective strength the same
                // across screen densities.
                scaleX = s; scaleY = s; cameraDistance = 14f * density
            }
            // Hardware focus (d-pad) drives the selection.
            .then(if (item == ui.selected) Modifier.focusRequester(ui.focusTarget) else Modifier)
            .onFocusChanged { if (it.isFocused) ui.onSelect(item) }
            .clickable(interaction, indication = null) { ui.onOpen(item) },
    ) {
        // Only the selected case gets the accent-coloured glow shadow.
        Box(
            Modifier.then(
                if (distance == 0) Modifier.shadow(
                    28.dp,
                    RoundedCornerShape(6.dp),
                    ambientColor = Accent,
                    spotColor = Accent
                ) else Modifier
            ),
            contentAlignment = Alignment.TopStart
        ) {
            PortCover(
                item.port, Modifier.fillMaxWidth(),
            )
            // Non-selected cases are dimmed with a translucent Night overlay clipped to the
            // cover's rounded corners.
            if (distance > 0) {
                Box(
                    Modifier.matchParentSize().clip(RoundedCornerShape(6.dp))
                        .background(Night.copy(alpha = .45f))
                )
            }
            // badge returns a label and background pair, or null for no badge.
            ui.badge(item)?.let { (label, bg) ->
            CornerBadge(label, bg, Modifier.align(Alignment.TopEnd).padding(6.dp))
        }
            // Favourites show a heart in the opposite corner from the badge.
            if (ui.isFavorite(item)) {
                val cd = stringResource(R.string.favorite)
                Icon(Icons.Filled.Favorite, contentDescription = cd,
                    modifier = Modifier.align(Alignment.TopStart).padding(6.dp),
            tint = Accent)
            }
            // Selected only: a thin white outline.
            if (distance == 0) Box(
                Modifier
                    .matchParentSize()
                    .border(2.dp, Color.White.copy(alpha = 0.8f), RoundedCornerShape(6.dp))
            )
        }
        // Fading mirrored reflection below the case.
        Box(
            Modifier.fillMaxWidth().height(46.dp).padding(top = 3.dp).clipToBounds(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The cover keeps its full height inside the 46dp box and is flipped about its centre,
            // so the clipped box shows the cover's bottom edge upside down. The gradient on top
            // fades it into the background.
            PortCover(
                item.port,
                Modifier.fillMaxWidth().wrapContentHeight(Alignment.Top, unbounded = true)
                    .graphicsLayer { scaleY = -1f; alpha = 0.22f; transformOrigin = TransformOrigin(0.5f, 0.5f) },
            )
            Box(Modifier.matchParentSize().background(Brush.verticalGradient(listOf(Color.Transparent, Night))))
        }
    }
}

// region Port page

/** Port page: the tilted case beside (or, in portrait, above) a scrolling info column. */
@Composable
fun ShowcasePortPage(item: PortItem, header: @Composable () -> Unit) {
    // The port and its scroll state feed the info column, and the orientation decides where the
    // cover goes.
    val port = item.port
    val portScroll = rememberScrollState()
    val portrait = isPortrait()

    // One cover definition is used in both orientations, turned 20° about the Y axis with
    // density-scaled perspective, so the tilt looks the same on every screen.
    val caseBox = @Composable { modifier: Modifier ->
        PortCover(
            port, modifier
                .graphicsLayer {
                    rotationY = 20f
                    cameraDistance = 14f * density
                }
                .shadow(
                    30.dp,
                    RoundedCornerShape(6.dp),
                ),
        )
    }

    // Uses the same layered background as the library screen, and the safe-drawing insets apply to
    // both columns.
    Row(
        Modifier.fillMaxSize().background(Night)
            .background(
                Brush.radialGradient(
                    listOf(Color(0xFF2C2F3A), Night),
                    radius = 1400f,
                ),
            )
            .windowInsetsPadding(WindowInsets.safeDrawing),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (!portrait) {

            // In landscape the cover gets a column 32% of the width, centred vertically.
            Box(
                Modifier.fillMaxWidth(0.32f).fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                caseBox(Modifier.padding(28.dp))
            }
        }

        // The info column takes the remaining width. portScroll is shared by verticalScroll and
        // dpadScroll, and the padding comes after the scroll, so it scrolls with the content.
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(portScroll).dpadScroll(portScroll).padding(
                    start = if (portrait) 20.dp else 0.dp,
                    top = 12.dp,
                    end = if (portrait) 20.dp else 32.dp,
                    bottom = 24.dp
                ), verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The header comes first, above the cover in portrait.
            header()
            if (portrait) Box(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) { caseBox(Modifier.width(170.dp)) }
            Text(port.name, style = MaterialTheme.typography.displaySmall.copy(fontFamily = Playfair))
            // The subtitle joins the game with the display name of its original platform.
            Text(
                "${port.game} · ${platformName(port.originalPlatform)}",
                style = MaterialTheme.typography.titleMedium.copy(fontStyle = FontStyle.Italic, fontFamily = Playfair),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The description is optional, and its width is capped at 560dp.
            port.description?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.widthIn(max = 560.dp))
            }
            FlowRow(
                Modifier.padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each stat shows an uppercase label above its value.
                portStats(item).forEach { stat ->
                    Column {
                        Text(
                            stat.label.uppercase(),
                            style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.5.sp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(stat.value, style = MaterialTheme.typography.titleLarge.copy(fontFamily = Playfair))
                    }
                }
            }
            PortActions(item)
            // Each tab is introduced by a faint divider and a title, followed by its own content.
            portTabs(item, 120.dp).forEach { tab ->
                HorizontalDivider(Modifier.padding(top = 12.dp), color = Color.White.copy(alpha = 0.12f))
                Text(
                    tab.title,
                    style = MaterialTheme.typography.titleLarge.copy(fontFamily = Playfair),
                    modifier = Modifier.padding(vertical = 4.dp),
                )
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) { tab.content() }
            }
        }
    }
}
// endregion
