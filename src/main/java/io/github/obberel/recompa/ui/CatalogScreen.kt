package io.github.obberel.recompa.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.github.obberel.recompa.R
import io.github.obberel.recompa.core.catalog.Genres
import io.github.obberel.recompa.core.catalog.PortSort
import io.github.obberel.recompa.core.install.PortStatus
import io.github.obberel.recompa.data.AppStyle
import io.github.obberel.recompa.ui.theme.Accent
import io.github.obberel.recompa.ui.theme.LocalAppStyle
import io.github.obberel.recompa.ui.theme.Night
import java.time.LocalDate

/** Ports added within this many days count as new. */
private const val NEW_DAYS = 30L

/** The catalog: loading, a failure with its way out, or the library in the current look. */
@Composable
fun CatalogScreen(
    state: CatalogState,
    onRetry: () -> Unit,
    onOpenPort: (PortItem) -> Unit,
    onOpenDiagnostics: () -> Unit,
    onOpenSettings: () -> Unit,
    settingsOpen: Boolean,
) {
    when (state) {
        CatalogState.Loading -> CatalogMessage(stringResource(R.string.loading), onOpenDiagnostics, onOpenSettings) {
            CircularProgressIndicator(color = Accent)
        }
        is CatalogState.Failed -> when (state.reason) {
            CatalogState.Reason.NETWORK -> CatalogMessage(stringResource(R.string.error_network), onOpenDiagnostics, onOpenSettings) {
                Button(onRetry, Modifier.focusRing(), content = retryLabel)
            }
            CatalogState.Reason.NEWER_CATALOG ->
                CatalogMessage(stringResource(R.string.error_newer_catalog), onOpenDiagnostics, onOpenSettings, null)
        }
        is CatalogState.Ready -> Library(state, onOpenPort, onOpenDiagnostics, onOpenSettings, settingsOpen)
    }
}

@Composable
private fun CatalogMessage(
    text: String,
    onOpenDiagnostics: () -> Unit,
    onOpenSettings: () -> Unit,
    action: (@Composable () -> Unit)?,
) {
    Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        Row(Modifier.align(Alignment.TopEnd)) {
            IconButton(onOpenDiagnostics, Modifier.focusRing(), content = catalogDiagnosticsIcon)
            IconButton(onOpenSettings, Modifier.focusRing(), content = catalogSettingsIcon)
        }
        Column(
            Modifier.align(Alignment.Center).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            action?.invoke()
            Text(text, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
private fun Library(
    state: CatalogState.Ready,
    onOpenPort: (PortItem) -> Unit,
    onOpenDiagnostics: () -> Unit,
    onOpenSettings: () -> Unit,
    settingsOpen: Boolean,
) {
    val context = LocalContext.current
    val prefs = rememberUserPrefs()
    val installs = rememberInstallManager()
    val second = rememberSecondScreen()
    val favorites by prefs.favorites.collectAsStateWithLifecycle()
    val sort by prefs.sort.collectAsStateWithLifecycle()
    val revision by installs.revision.collectAsStateWithLifecycle()
    val updatingAll by installs.updatingAll.collectAsStateWithLifecycle()
    val secondShowing by second.showing.collectAsStateWithLifecycle()
    var filter by rememberSaveable { mutableStateOf(Filter.ALL) }
    var platform by rememberSaveable { mutableStateOf<String?>(null) }
    var genre by rememberSaveable { mutableStateOf<String?>(null) }
    var searching by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    var suggesting by rememberSaveable { mutableStateOf(false) }
    val focusTarget = remember { FocusRequester() }
    val all = state.items
    val statuses = remember(all, revision) { all.associate { it.port.id to installs.status(it.port) } }
    val updates = remember(all, revision) { installs.pendingUpdates(all.map { it.port }).size }
    val newIds = remember(all) {
        val since = LocalDate.now().minusDays(NEW_DAYS).toString()
        all.filter { (it.port.addedAt ?: "") >= since }.map { it.port.id }.toSet()
    }
    val sortToast = stringResource(R.string.sort_toast, stringResource(sort.next().label))

    fun Filter.matches(item: PortItem): Boolean = when (this) {
        Filter.ALL -> true
        Filter.NEW -> item.port.id in newIds
        Filter.COMPATIBLE -> item.compatible
        Filter.INSTALLED -> statuses[item.port.id].let { it != null && it != PortStatus.NotInstalled }
        Filter.FAVORITES -> item.port.id in favorites
        Filter.DUAL_SCREEN -> item.port.dualScreen
    }

    // Narrowed in turn by filter, platform, genre and search, then sorted with incompatible ports last.
    val byFilter = all.filter { filter.matches(it) }
    val platforms = byFilter.groupingBy { it.port.originalPlatform }.eachCount().entries
        .sortedByDescending { it.value }.map { it.key to it.value }
    val byPlatform = byFilter.filter { platform == null || it.port.originalPlatform == platform }
    val byGenre = byPlatform.filter { genre == null || genre in it.port.genres }
    val needle = query.trim()
    val found = byGenre.filter {
        needle.isEmpty() || it.port.name.contains(needle, true) || it.port.game.contains(needle, true)
    }
    val items = sort.sort(found) { it.port }.sortedBy { !it.compatible }
    val selected = items.find { it.port.id == selectedId } ?: items.firstOrNull()
    val onSelect: (PortItem) -> Unit = { selectedId = it.port.id; second.select(it) }
    val onNextSort = {
        prefs.setSort(sort.next())
        Toast.makeText(context, sortToast, Toast.LENGTH_SHORT).show()
    }
    val onPlatform: (String) -> Unit = { platform = if (platform == it) null else it }
    val ui = LibraryUi(
        items = items,
        listCount = items.size,
        catalogEmpty = all.isEmpty(),
        selected = selected,
        statuses = statuses,
        favorites = favorites,
        newIds = newIds,
        filter = filter,
        filters = Filter.entries,
        filterCounts = Filter.entries.associateWith { f -> all.count { f.matches(it) } },
        onFilter = { filter = it },
        platforms = platforms,
        platform = platform,
        onPlatform = onPlatform,
        genres = Genres.counts(byPlatform.map { it.port }),
        genreTotal = byPlatform.size,
        genre = genre,
        onGenre = { genre = if (genre == it) null else it },
        sort = sort,
        onNextSort = onNextSort,
        onSort = prefs::setSort,
        offline = state.fromCache,
        updates = updates,
        updatingAll = updatingAll,
        onUpdateAll = { installs.updateAll(all.map { it.port }) },
        searching = searching,
        query = query,
        onSearch = { searching = !searching; query = "" },
        onSuggest = { suggesting = true },
        onSettings = onOpenSettings,
        onDiagnostics = onOpenDiagnostics,
        onOpen = onOpenPort,
        onSelect = onSelect,
        focusTarget = focusTarget,
        secondShowing = secondShowing,
        searchBar = { modifier ->
            if (searching) CatalogSearchBar(query, { query = it }, { searching = false; query = "" }, modifier)
        },
        emptyState = { modifier ->
            Column(modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(if (all.isEmpty()) R.string.empty_catalog else R.string.empty_filter), textAlign = TextAlign.Center)
                TextButton({ suggesting = true }, Modifier.focusRing(), content = suggestMissingLabel)
            }
        },
    )
    BackHandler(searching) { searching = false; query = "" }

    val style = LocalAppStyle.current
    val styleName = stringResource(style.label)
    // Gamepad shortcuts: Y favourite, Select next sort, L1/R1 filter, L2/R2 platform.
    fun <T> List<T>.step(current: T, by: Int) = this[(indexOf(current) + by).mod(size)]
    Box(
        Modifier.fillMaxSize().semantics { paneTitle = styleName }.onPreviewKeyEvent { event ->
            if (settingsOpen || event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            val platformIds = listOf<String?>(null) + platforms.map { it.first }
            when (event.key) {
                Key.ButtonY -> selected?.let { prefs.toggleFavorite(it.port.id) }
                Key.ButtonSelect -> onNextSort()
                Key.ButtonL1 -> filter = Filter.entries.step(filter, -1)
                Key.ButtonR1 -> filter = Filter.entries.step(filter, 1)
                Key.ButtonL2 -> platform = platformIds.step(platform, -1)
                Key.ButtonR2 -> platform = platformIds.step(platform, 1)
                else -> return@onPreviewKeyEvent false
            }
            true
        },
    ) {
        when (style) {
            AppStyle.CLASSIC -> ClassicLibrary(ui)
            AppStyle.SHELVES -> ShelvesLibrary(ui)
            AppStyle.LIST -> ListLibrary(ui, remember(ui.items, sort) { listEntries(ui.items, sort) })
            AppStyle.ARCADE -> ArcadeLibrary(ui)
            AppStyle.MOSAIC -> MosaicLibrary(ui)
            AppStyle.SHOWCASE -> ShowcaseLibrary(ui)
        }
    }
    if (suggesting) SuggestPortDialog(all.map { it.port }, query, onDismiss = { suggesting = false })
}

/** The name of each look. */
internal val AppStyle.label get() = when (this) {
    AppStyle.CLASSIC -> R.string.style_classic
    AppStyle.SHELVES -> R.string.style_shelves
    AppStyle.LIST -> R.string.style_list
    AppStyle.ARCADE -> R.string.style_arcade
    AppStyle.MOSAIC -> R.string.style_mosaic
    AppStyle.SHOWCASE -> R.string.style_showcase
}

/** List rows with a letter divider before the first port of each letter, when sorted by name. */
private fun listEntries(items: List<PortItem>, sort: PortSort): List<ListEntry> {
    if (sort != PortSort.DEFAULT && sort != PortSort.GAME) return items.map { ListEntry.Entry(it) }
    val seen = mutableSetOf<String>()
    return items.flatMap { item ->
        val name = if (sort == PortSort.GAME) PortSort.sortKey(item.port) else item.port.name
        val letter = name.take(1).uppercase()
        listOfNotNull(ListEntry.Letter(letter).takeIf { seen.add(letter) }, ListEntry.Entry(item))
    }
}

@Composable
private fun CatalogSearchBar(query: String, onQuery: (String) -> Unit, onClose: () -> Unit, modifier: Modifier) {
    val focus = remember { FocusRequester() }
    OutlinedTextField(
        query, onQuery, modifier.focusRequester(focus),
        singleLine = true,
        placeholder = searchHint,
        leadingIcon = searchLeadingIcon,
        trailingIcon = { IconButton(onClose, content = closeSearchIcon) },
    )
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

/** The Classic look: a grid of posters under the library header. */
@Composable
internal fun ClassicLibrary(ui: LibraryUi) {
    val gridState = rememberLazyGridState()
    // The header is the grid's first item.
    FocusSelectedOnChange(ui) { gridState.scrollToItem(it + 1) }
    Scaffold(containerColor = MaterialTheme.colorScheme.background, floatingActionButton = { ImportFab(ui.onImport) }) { pad ->
        LazyVerticalGrid(
            GridCells.Adaptive(112.dp),
            Modifier.padding(pad),
            gridState,
            PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(key = "header", span = { GridItemSpan(maxLineSpan) }) { LibraryHeader(ui, false, ui.items.size) }
            items(
                ui.items.size,
                key = GridItemKeyByIndex({ it.port.id }, ui.items),
                contentType = GridItemContentTypeByIndex({ null }, ui.items),
            ) { LibraryItemContent(it, ui.items, ui, ui.selected) }
            item(key = "footer", span = { GridItemSpan(maxLineSpan) }) { LibraryFooter() }
        }
    }
}

/**
 * A grid poster: the cover with its badge and favourite mark, and the port's name. [onSelect]
 * runs when the poster gains focus, so the favourite shortcut acts on the focused port.
 */
@Composable
internal fun Poster(
    port: PortItem,
    status: PortStatus?,
    isFavorite: Boolean,
    isNew: Boolean,
    onClick: () -> Unit,
    onSelect: () -> Unit,
    focusTarget: FocusRequester?,
) {
    val badge = when {
        status is PortStatus.UpdateAvailable -> stringResource(R.string.status_update) to Accent
        status != null && status != PortStatus.NotInstalled -> stringResource(R.string.status_installed) to MaterialTheme.colorScheme.secondary
        isNew -> stringResource(R.string.status_new) to Color.White
        else -> null
    }
    Column(
        Modifier.then(if (focusTarget != null) Modifier.focusRequester(focusTarget) else Modifier)
            .onFocusChanged { if (it.isFocused) onSelect() }
            .focusRing(MaterialTheme.shapes.small)
            .clickable(onClick = onClick),
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(2f / 3f).graphicsLayer { alpha = if (port.compatible) 1f else 0.5f }) {
            PortCover(port.port, Modifier.matchParentSize())
            badge?.let { (text, color) -> CornerBadge(text, color, Modifier.align(Alignment.TopEnd).padding(4.dp)) }
            if (isFavorite) {
                Icon(Icons.Filled.Favorite, stringResource(R.string.favorite), Modifier.align(Alignment.TopStart).padding(4.dp).size(16.dp), tint = Accent)
            }
        }
        Text(port.port.name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
    }
}

/** A row of the List look: the cover, the name and facts, the badge and the favourite mark. */
@Composable
internal fun ListRow(ui: LibraryUi, item: PortItem, portrait: Boolean) {
    Row(
        Modifier.fillMaxWidth()
            .then(if (item == ui.selected) Modifier.focusRequester(ui.focusTarget) else Modifier)
            .onFocusChanged { if (it.isFocused) ui.onSelect(item) }
            .focusRing(MaterialTheme.shapes.small)
            .clickable { ui.onOpen(item) }
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .graphicsLayer { alpha = if (item.compatible) 1f else 0.55f },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PortCover(item.port, Modifier.width(if (portrait) 40.dp else 56.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.port.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
            Text(portFacts(item), maxLines = if (portrait) 1 else 2, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
        if (ui.isFavorite(item)) Icon(Icons.Filled.Favorite, stringResource(R.string.favorite), Modifier.size(16.dp), tint = Accent)
        ui.badge(item)?.let { (text, color) -> CornerBadge(text, color, Modifier.padding(start = 8.dp)) }
    }
}

/** The Arcade look: a wheel of ports over the synthwave backdrop, selected by centring. */
@Composable
internal fun ArcadeLibrary(ui: LibraryUi) {
    val listState = rememberLazyListState()
    FocusSelectedOnChange(ui) { listState.scrollToItem(it) }
    // After a drag settles, the port nearest the centre is selected.
    val touched = remember { mutableStateOf(false) }
    val currentUi = rememberUpdatedState(ui)
    val dragged by listState.interactionSource.collectIsDraggedAsState()
    LaunchedEffect(dragged) { if (dragged) touched.value = true }
    LaunchedEffect(listState) {
        FalseOnlyFlow(snapshotFlow { listState.isScrollInProgress }).collect(CenterItemSelector(listState, touched, currentUi))
    }
    Box(Modifier.fillMaxSize()) {
        synthwaveBackgroundSkin()
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.app_name).uppercase(), color = Accent, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.weight(1f))
                LibraryActions(ui, iconOnly = true)
            }
            ui.searchBar(Modifier.padding(horizontal = 16.dp).fillMaxWidth())
            if (ui.items.isEmpty()) {
                ui.emptyState(Modifier.weight(1f).fillMaxWidth())
            } else {
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    // Padding of half the height lets the first and last covers reach the centre.
                    val pad = (maxHeight / 2 - 36.dp).coerceAtLeast(0.dp)
                    val content = remember(ui) { WheelItemContent(ui.items, ui, 1f) }
                    LazyColumn(
                        Modifier.fillMaxSize(), listState, PaddingValues(vertical = pad),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        items(ui.items.size, key = { ui.items[it].port.id }) { content(this, it) }
                    }
                }
            }
            FlowRow(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally)) {
                ButtonHint("A", stringResource(R.string.hint_open))
                ButtonHint("Y", stringResource(R.string.favorite))
                ButtonHint("L1/R1", stringResource(R.string.hint_filter) + ": " + stringResource(ui.filter.label))
                ButtonHint("L2/R2", ui.platform?.let { platformName(it) } ?: stringResource(R.string.hint_platform))
            }
        }
    }
}

/** One cover of the arcade wheel, smaller and fainter the further it is from the centre. */
@Composable
internal fun WheelCover(ui: LibraryUi, item: PortItem, centerDistance: Int, scale: Float) {
    val centred = centerDistance == 0
    Row(
        Modifier.widthIn(max = 460.dp).padding(vertical = 4.dp)
            .graphicsLayer {
                val s = scale * (1f - 0.1f * centerDistance).coerceAtLeast(0.6f)
                scaleX = s; scaleY = s; alpha = (1f - 0.2f * centerDistance).coerceAtLeast(0.3f)
            }
            .then(if (centred) Modifier.focusRequester(ui.focusTarget) else Modifier)
            .onFocusChanged { if (it.isFocused) ui.onSelect(item) }
            .background(Night.copy(alpha = 0.7f))
            .border(2.dp, if (centred) Accent else Color.Transparent)
            .clickable { ui.onOpen(item) }
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PortCover(item.port, Modifier.width(48.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(item.port.name, color = if (centred) Accent else Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
            Text(portFacts(item), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
        }
        ui.badge(item)?.let { (text, color) -> CornerBadge(text, color) }
    }
}

/** Night sky fading into a magenta horizon, with a perspective grid below it. */
@Composable
internal fun SynthwaveBackground(modifier: Modifier) {
    val line = Accent.copy(alpha = 0.35f)
    Canvas(modifier.background(Brush.verticalGradient(listOf(Night, Color(0xFF2A0845), Color(0xFF6A0D5A))))) {
        val horizon = size.height * 0.6f
        for (i in 0..8) {
            val y = horizon + (size.height - horizon) * (i / 8f) * (i / 8f)
            drawLine(line, Offset(0f, y), Offset(size.width, y))
        }
        for (i in -8..8) {
            drawLine(line, Offset(size.width / 2 + i * size.width / 32, horizon), Offset(size.width / 2 + i * size.width / 8, size.height))
        }
    }
}
