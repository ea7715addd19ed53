/*
 * Draws the library list's surrounding UI from one LibraryUi snapshot: the header item with title,
 * count, action buttons, search slot and filter chips, the footer, and helpers that turn a port's
 * status into badges, pills and fact lines. The screen builds LibraryUi from its state and
 * callbacks, and the composables here that take it only read it and report choices back through
 * its lambdas, such as onSort, onGenre, onFilter and onPlatform. The only local state is the open
 * flag of the sort menu and of the genre menu. FocusSelectedOnChange ties scrolling to the
 * selection: after items or keys change, it scrolls to selectedIndex, waits a frame, then requests
 * focus.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.background
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.obberel.recompa.R
import io.github.obberel.recompa.core.catalog.Port
import io.github.obberel.recompa.core.catalog.PortSort
import io.github.obberel.recompa.core.install.PortStatus
import io.github.obberel.recompa.ui.theme.Accent
import io.github.obberel.recompa.ui.theme.Night

// Snapshot of everything the library list screen needs: its items, the
// selection, filters, sort, callbacks and the composable slots it hosts.
class LibraryUi(
    val items: List<PortItem>,
    val listCount: Int,
    val catalogEmpty: Boolean,
    val selected: PortItem?,
    val statuses: Map<String, PortStatus>,
    val favorites: Set<String>,
    val newIds: Set<String>,
    val filter: Filter,
    val filters: List<Filter>,
    val filterCounts: Map<Filter, Int>,
    val onFilter: (Filter) -> Unit,
    val platforms: List<Pair<String, Int>>,
    val platform: String?,
    val onPlatform: (String) -> Unit,
    val genres: List<Pair<String, Int>>,
    val genreTotal: Int,
    val genre: String?,
    val onGenre: (String) -> Unit,
    val sort: PortSort,
    val onNextSort: () -> Unit,
    val onSort: (PortSort) -> Unit,
    val offline: Boolean,
    val updates: Int,
    val updatingAll: Boolean,
    val onUpdateAll: () -> Unit,
    val searching: Boolean,
    val query: String,
    val onSearch: () -> Unit,
    val onSuggest: () -> Unit,
    val onSettings: () -> Unit,
    val onDiagnostics: () -> Unit,
    val onOpen: (PortItem) -> Unit,
    val onSelect: (PortItem) -> Unit,
    val focusTarget: FocusRequester,
    val secondShowing: Boolean,
    // Composable slots for the search bar and the empty state.
    val searchBar: @Composable (Modifier) -> Unit,
    val emptyState: @Composable (Modifier) -> Unit,
) {
    // Index of the first item whose port id matches the selected one, or -1.
    val selectedIndex: Int
        get() = items.indexOfFirst { it.port.id == selected?.port?.id }

    /**
     * Membership is checked by port id, so two PortItems for the same port give the same answer.
     */
    fun isFavorite(item: PortItem): Boolean = item.port.id in favorites
    // Installed means a known status other than NotInstalled.
    fun isInstalled(item: PortItem): Boolean = statuses[item.port.id].let { it != null && it != PortStatus.NotInstalled }
    // The floating add button suggests a missing port.
    val onImport: () -> Unit get() = onSuggest
}

/**
 * Picks at most one corner badge, testing the cases in order and returning null when none applies.
 * An available update beats installed, and the new label shows only for ports with no status or
 * NotInstalled, so an installed port in newIds gets the installed badge.
 */
@Composable internal fun LibraryUi.badge(item: PortItem): Pair<String, Color>? {
    val status = statuses[item.port.id]
    return when {
        status is PortStatus.UpdateAvailable -> stringResource(R.string.status_update) to Accent
        // Any known status other than NotInstalled counts here, OtherFork included.
        status != null && status != PortStatus.NotInstalled -> stringResource(R.string.status_installed) to MaterialTheme.colorScheme.secondary
        item.port.id in newIds -> stringResource(R.string.status_new) to Color.White
        else -> null
    }
}

/**
 * listOfNotNull drops the facts that are absent before they are joined with a middle dot. Only the
 * first genre is shown.
 */
@Composable internal fun portFacts(item: PortItem): String =
    listOfNotNull(
        platformName(item.port.originalPlatform),
        typeName(item.port.type),
        item.port.genres.firstOrNull()?.let { genreName(it) },
        if (item.port.dualScreen) stringResource(R.string.dual_screen) else null,
        when {
            // A missing recommended fork is tested before compatibility, so an incompatible port
            // with no release shows only no_release.
            item.port.recommendedFork == null -> stringResource(R.string.no_release)
            !item.compatible -> stringResource(R.string.not_compatible)
            else -> null
        },
    ).joinToString(" · ")
/**
 * Adds up each count across every report, so a port with no reports gets 0 in all four fields.
 */
internal fun Port.reportSummary() = ReportSummary(
    total = reports.sumOf { it.total },
    great = reports.sumOf { it.great },
    playable = reports.sumOf { it.playable },
    broken = reports.sumOf { it.broken },
)
/**
 * The platform brush is painted on the Box behind the backdrop art, and null art is passed to
 * FallbackImage as an empty list.
 */
@Composable internal fun PortHero(port: Port, modifier: Modifier = Modifier, alignment: Alignment = Alignment.TopCenter) {
    Box(modifier.background(platformBrush(port.originalPlatform))) {
        FallbackImage(port.art?.backdrops ?: emptyList(), Modifier.matchParentSize(), alignment = alignment)
    }
}

/**
 * Dark Night text on the given colour, kept to one line and ellipsised when too long.
 */
@Composable internal fun CornerBadge(text: String, color: Color, modifier: Modifier = Modifier) =
    Text(text, modifier.background(color, RoundedCornerShape(3.dp)).padding(horizontal = 5.dp, vertical = 2.dp),
        color = Night, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)

/**
 * Lays out the offline pill, the update-all control, sort, genre, then five icon buttons in a
 * fixed order. iconOnly swaps the labelled update button for a refresh icon with a count bubble.
 */
@Composable internal fun LibraryActions(
    ui: LibraryUi,
    contentColor: Color = Color.White,
    containerColor: Color = Color.Transparent,
    iconOnly: Boolean = false
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (ui.offline) Pill(stringResource(R.string.offline_badge))
        if (iconOnly) {
            // Shown while updates are pending or an update-all run is going on, and disabled
            // during the run so it can't be pressed again mid-run.
            if (ui.updates > 0 || ui.updatingAll) {
                IconButton(ui.onUpdateAll, Modifier.focusRing(CircleShape), enabled = !ui.updatingAll) {
                    Box {
                        Icon(Icons.Filled.Refresh, if (ui.updatingAll) stringResource(R.string.updating_all) else stringResource(R.string.update_all, ui.updates), tint = Accent)
                        // The count bubble is offset past the icon's top-right corner and hidden
                        // during the run, when the description switches to updating_all.
                        if (!ui.updatingAll) Text(ui.updates.toString(), Modifier.align(Alignment.TopEnd).offset(x = 8.dp, y = (-6).dp).background(Accent, CircleShape).padding(horizontal = 4.dp), color = Night, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        } else if (ui.updates > 0 || ui.updatingAll) {
            // In the labelled form the text carries the count or the running state, so the icon
            // gets no content description.
            TextButton(ui.onUpdateAll, Modifier.focusRing(), enabled = !ui.updatingAll) {
                Icon(Icons.Filled.Refresh, null, tint = Accent)
                Spacer(Modifier.width(6.dp))
                Text(if (ui.updatingAll) stringResource(R.string.updating_all) else stringResource(R.string.update_all, ui.updates), color = Accent, maxLines = 1)
            }
        }
        // Read during composition because the click lambda below can't read a composition local
        // itself.
        val context = LocalContext.current
        // These colours reach only the five plain icon buttons. Sort and genre get just
        // contentColor.
        val iconButtonColors = IconButtonDefaults.iconButtonColors(containerColor = containerColor, contentColor = contentColor)
        SortButton(ui.sort, ui.onSort, contentColor, iconOnly)
        // The genre button stays while a genre is chosen even when the genre list is empty, so the
        // choice can still be cleared.
        if (ui.genres.isNotEmpty() || ui.genre != null) GenreButton(ui, contentColor, iconOnly)
        // The cup opens the external link. The other four buttons hand control to LibraryUi
        // callbacks.
        IconButton({ context.openKofi() }, Modifier.focusRing(CircleShape), colors = iconButtonColors, content = kofiIcon)
        IconButton(ui.onSearch, Modifier.focusRing(CircleShape), colors = iconButtonColors, content = searchIcon)
        IconButton(ui.onSuggest, Modifier.focusRing(CircleShape), colors = iconButtonColors, content = suggestIcon)
        IconButton(ui.onDiagnostics, Modifier.focusRing(CircleShape), colors = iconButtonColors, content = diagnosticsIcon)
        IconButton(ui.onSettings, Modifier.focusRing(CircleShape), colors = iconButtonColors, content = settingsIcon)
    }
}

/**
 * Maps each sort to its string resource. The when is an expression with no else, so adding a
 * PortSort constant fails to compile until it gets a label.
 */
internal val PortSort.label get() = when (this) {
    PortSort.DEFAULT -> R.string.sort_default
    PortSort.GAME -> R.string.sort_game
    PortSort.ADDED -> R.string.sort_added
    PortSort.UPDATED -> R.string.sort_updated
    PortSort.RATING -> R.string.sort_rating
    PortSort.DOWNLOADS -> R.string.sort_downloads
}

/** Sort picker: an icon-only button or a labelled button showing the active sort,
 *  both opening a menu of the sort orders. */
@Composable internal fun SortButton(sort: PortSort, onPick: (PortSort) -> Unit, color: Color = Color.White, iconOnly: Boolean = false) {
    // The open flag is remembered per call site and resets if the button leaves composition.
    var menuOpen by remember { mutableStateOf(false) }
    Box {
        // The icon-only form has no visible label, so its description combines the title and the
        // current sort.
        val description = stringResource(R.string.sort_title) + ": " + stringResource(sort.label)
        if (iconOnly) {
            IconButton(onClick = { menuOpen = true }, Modifier.focusRing(CircleShape)) { Icon(sortIcon, description, tint = color) }
        } else {
            TextButton(onClick = { menuOpen = true }, Modifier.focusRing()) {
                Icon(sortIcon, stringResource(R.string.sort_title), tint = color)
                Spacer(Modifier.width(6.dp))
                Text(stringResource(sort.label), color = color, maxLines = 1, style = MaterialTheme.typography.labelLarge)
            }
        }
        // The menu is anchored to the Box, so it drops from whichever button form is shown.
        DropdownMenu(menuOpen, { menuOpen = false }) {
            Text(stringResource(R.string.sort_title), Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            // Lists every sort in declaration order. The check icon is transparent on the
            // unselected ones so the labels stay aligned, and picking the current sort only closes
            // the menu.
            PortSort.entries.forEach { option ->
                DropdownMenuItem(
                    text = { Text(stringResource(option.label)) },
                    onClick = { menuOpen = false; if (option != sort) onPick(option) },
                    leadingIcon = { Icon(Icons.Filled.Check, null, tint = if (option == sort) Accent else Color.Transparent) },
                    modifier = Modifier.focusRing()
                )
            }
        }
    }
}

/** Genre picker: genres with their match counts, chosen genre in Accent. */
@Composable internal fun GenreButton(ui: LibraryUi, color: Color = Color.White, iconOnly: Boolean = false) {
    var menuOpen by remember { mutableStateOf(false) }
    val genre = ui.genre
    // Falls back to the genre title when no genre is chosen.
    val label = genre?.let { genreName(it) } ?: stringResource(R.string.genre_title)
    Box {
        if (iconOnly) {
            IconButton(onClick = { menuOpen = true }, Modifier.focusRing(CircleShape)) {
                // The Accent tint marks that a genre filter is active.
                Icon(genreIcon, stringResource(R.string.genre_title) + ": " + label, tint = if (genre != null) Accent else color)
            }
        } else {
            TextButton(onClick = { menuOpen = true }, Modifier.focusRing()) {
                Icon(genreIcon, null, tint = if (genre != null) Accent else color)
                Spacer(Modifier.width(6.dp))
                Text(label, color = if (genre != null) Accent else color, maxLines = 1, style = MaterialTheme.typography.labelLarge)
            }
        }
        // A null id is prepended as the "all genres" entry with genreTotal as its count. Picking
        // the current genre only closes the menu and does not call onGenre.
        // Picking the "all genres" entry hands onGenre the current genre, which clears it.
        DropdownMenu(menuOpen, { menuOpen = false }) {
            (listOf(null to ui.genreTotal) + ui.genres).forEach { (id, count) ->
                DropdownMenuItem(
                    text = {
                        val itemLabel = id?.let { genreName(it) } ?: stringResource(R.string.genre_all)
                        Text("$itemLabel · $count")
                    },
                    onClick = { menuOpen = false; if (id != genre) ui.onGenre(id ?: genre ?: return@DropdownMenuItem) },
                    leadingIcon = { Icon(Icons.Filled.Check, null, tint = if (id == genre) Accent else Color.Transparent) },
                    modifier = Modifier.focusRing()
                )
            }
        }
    }
}

/**
 * Built once on first use, with a black fill on a 24-unit viewport drawn at 24dp.
 */
internal val genreIcon: ImageVector by lazy {
    ImageVector.Builder("Genre", 24.dp, 24.dp, 24f, 24f).addPath(
        addPathNodes("M12,2l-5.5,9h11L12,2zM17.5,13c-2.49,0 -4.5,2.01 -4.5,4.5s2.01,4.5 4.5,4.5 4.5,-2.01 4.5,-4.5 -2.01,-4.5 -4.5,-4.5zM3,21.5h8v-8H3v8z"),
        fill = SolidColor(Color.Black)
    ).build()
}

/** Sort icon: three stacked bars of decreasing width. Builds a black path and lets
 *  the icon tint recolour it. */
internal val sortIcon: ImageVector by lazy {
    ImageVector.Builder("Sort", 24.dp, 24.dp, 24f, 24f).addPath(
        addPathNodes("M3,18h6v-2H3v2zM3,6v2h18V6H3zM3,13h12v-2H3v2z"),
        fill = SolidColor(Color.Black)
    ).build()
}

/**
 * Steps through the sorts in declaration order and wraps at the end. With six entries, the one at
 * ordinal 5 gives (5 + 1) % 6 = 0, the first.
 */
internal fun PortSort.next() = PortSort.entries[(ordinal + 1) % PortSort.entries.size]

/**
 * Shows a controller button name in a faint pill of its own colour at 18% alpha, with the label
 * beside it at 85%.
 */
@Composable internal fun ButtonHint(button: String, label: String, color: Color = Color.White) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(button, Modifier.background(color.copy(alpha = 0.18f), CircleShape).padding(horizontal = 6.dp, vertical = 2.dp),
            color = color, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.width(5.dp))
        Text(label, color = color.copy(alpha = 0.85f), style = MaterialTheme.typography.labelMedium)
    }

/** Backing colour of panels laid over artwork, dark enough to keep their text readable. */
val panel: Color = Color.Black.copy(alpha = 0.55f)

/** The port's install state as a pill: an update, installed, not compatible or ready. */
@Composable
fun StatusPill(item: PortItem, status: PortStatus?) {
    // Cases are tested in order: an update beats installed, installed beats another fork, and
    // another fork beats incompatibility. So an installed incompatible port still reads installed.
    // Unlike badge, this checks status.installed rather than comparing with NotInstalled.
    val (text, container) = when {
        status is PortStatus.UpdateAvailable -> stringResource(R.string.status_update) to Accent
        status?.installed == true -> stringResource(R.string.status_installed) to MaterialTheme.colorScheme.secondary
        // The other fork is named by its name, or by its repo when the name is null.
        status is PortStatus.OtherFork -> stringResource(R.string.status_other_fork, status.fork.name ?: status.fork.repo) to panel
        !item.compatible -> stringResource(R.string.not_compatible) to MaterialTheme.colorScheme.error
        else -> stringResource(R.string.status_ready) to panel
    }
    // Text colour follows from the container: white on the translucent panel, dark Night on the
    // solid colours.
    Pill(text, container = container, content = if (container == panel) Color.White else Night)
}

/** The floating button that suggests a missing port. */
@Composable
internal fun ImportFab(onClick: () -> Unit) =
    FloatingActionButton(onClick, Modifier.focusRing(), containerColor = Accent, contentColor = Night, content = addIcon)

/** The list's first item: title and port count, the actions, the search bar and the filters. */
internal fun LazyListScope.libraryHeader(ui: LibraryUi, compact: Boolean = false, count: Int) =
    item(key = "header") { LibraryHeader(ui, compact, count) }

/**
 * count comes in separately from the items and drives both the title suffix and the empty state.
 */
@Composable
internal fun LibraryHeader(ui: LibraryUi, compact: Boolean, count: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            catalogTitle()
            Text(" · $count", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.weight(1f))
            // At full width the labelled actions sit on the title row, pushed to the end by the
            // weighted spacer.
            if (!compact) LibraryActions(ui)
        }
        // Compact: the icon-only actions get a row of their own.
        if (compact) Row(Modifier.horizontalScroll(rememberScrollState())) { LibraryActions(ui, iconOnly = true) }
        ui.searchBar(Modifier.fillMaxWidth())
        // Filter chips and then platform chips share one scrolling row. A filter with no entry in
        // filterCounts shows 0, and each chip gets a no-op next callback.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ui.filters.forEach { f ->
                Chip("${stringResource(f.label)} · ${ui.filterCounts[f] ?: 0}", f == ui.filter, { ui.onFilter(f) }, {})
            }
            // Clicking an already selected platform chip still calls onPlatform with its id.
            ui.platforms.forEach { (p, n) -> Chip("${platformName(p)} · $n", p == ui.platform, { ui.onPlatform(p) }, {}) }
        }
        // The empty state is drawn inside the header item, so it appears under the filters while
        // the header stays in place.
        if (count == 0) ui.emptyState(Modifier.fillMaxWidth().padding(vertical = 32.dp))
    }
}

/** The list's last item: the Ko-fi cup. */
@Composable
internal fun LibraryFooter() {
    // Read during composition because the click lambda can't read a composition local.
    val context = LocalContext.current
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        IconButton({ context.openKofi() }, Modifier.focusRing(CircleShape), content = catalogKofiIcon)
    }
}

/**
 * When the items or any of [keys] change, scrolls the selected item into view through
 * [scrollToIndex] and moves focus to it (not while the search field is being typed in).
 */
@Composable
internal fun FocusSelectedOnChange(ui: LibraryUi, vararg keys: Any?, scrollToIndex: suspend (Int) -> Unit) {
    // The index is read during composition and captured by the effect. The effect restarts only
    // when items or keys change, not when the selection alone changes.
    val index = ui.selectedIndex
    LaunchedEffect(ui.items, *keys) {
        // When the selected item is not in the list, the effect neither scrolls nor moves focus.
        if (index < 0) return@LaunchedEffect
        scrollToIndex(index)
        // Waits one frame so the scrolled-to item is composed and attached to focusTarget before
        // focus is requested.
        withFrameNanos { }
        // runCatching absorbs the exception requestFocus throws when focusTarget is not attached
        // to anything.
        if (!ui.searching) runCatching { ui.focusTarget.requestFocus() }
    }
}

/** A filter chip; focusing it asks for the [next] one to be revealed. */
@Composable
internal fun Chip(label: String, checked: Boolean, onClick: () -> Unit, next: () -> Unit) =
    FilterChip(checked, onClick, { Text(label, maxLines = 1) }, Modifier.onFocusChanged { if (it.isFocused) next() })
