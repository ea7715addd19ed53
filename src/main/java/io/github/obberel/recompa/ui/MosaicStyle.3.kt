package io.github.obberel.recompa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.obberel.recompa.R
import io.github.obberel.recompa.ui.theme.accent
import io.github.obberel.recompa.ui.theme.night

/**
 * Portrait layout of the mosaic screen: the header with the app name and actions,
 * the scrolling filter row, the platform label, the search bar and the tile list.
 */
@Composable
private fun PortraitMosaic(
    ui: LibraryUi,
    rows: List<List<PortItem>>,
    listState: LazyListState,
) {
    // The background is drawn before the safe-drawing inset is applied, so it fills the area under
    // the system bars while the content stays inside them.
    Column(
        modifier = Modifier.fillMaxSize().background(night).windowInsetsPadding(WindowInsets.safeDrawing),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 4.dp, top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                stringResource(R.string.app_name).uppercase(),
                color = accent,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold, letterSpacing = 4.sp),
            )
            // The weighted spacer pushes the actions to the end of the header row.
            Spacer(Modifier.weight(1f))
            LibraryActions(ui, compact = true)
        }
        // Padding comes after horizontalScroll, so the 20dp margins belong to the scrolled content
        // and move with the first and last entries.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A filter with no entry in filterCounts shows "0". Only the selected entry is marked
            // to be kept in view.
            ui.filters.forEach { f ->
                MenuEntry(
                    stringResource(f.label),
                    (ui.filterCounts[f] ?: 0).toString(),
                    f == ui.filter,
                    Modifier.keepInView(f == ui.filter),
                ) { ui.onFilter(f) }
            }
        }
        // A null platform means no platform is chosen, so the label shows the all-platforms text.
        val platformLabel = ui.platform?.let { platformName(it) } ?: stringResource(R.string.list_all_platforms)
        Text(
            "L2/R2 · $platformLabel",
            modifier = Modifier.padding(start = 20.dp, end = 0.dp, top = 4.dp, bottom = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        ui.searchBar(Modifier.padding(horizontal = 20.dp, vertical = 4.dp).fillMaxWidth())
        // weight(1f) gives the list only the height left under the header rows. maxWidth is the
        // box's full width, before the list's 20dp content padding on each side.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                items(rows) { row -> MosaicRow(ui, row, maxWidth) }
            }
        }
    }
}
