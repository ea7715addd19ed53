package io.github.obberel.recompa.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

import io.github.obberel.recompa.core.catalog.PortSort
import io.github.obberel.recompa.core.install.PortStatus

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
     * Membership is by port id, not item identity, so items built from the same port share the
     * flag; an empty set marks none as favourite.
     */
    fun isFavorite(item: PortItem): Boolean = item.port.id in favorites
    // Installed means a known status other than NotInstalled.
    fun isInstalled(item: PortItem): Boolean = statuses[item.port.id].let { it != null && it != PortStatus.NotInstalled }
}
