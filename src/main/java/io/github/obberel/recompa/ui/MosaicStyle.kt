package io.github.obberel.recompa.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.obberel.recompa.R
import io.github.obberel.recompa.ui.theme.accent
import io.github.obberel.recompa.ui.theme.night

private const val PerBlock = 9
private const val PortraitPerBlock = 5
private val TileGap = 8.dp

@Composable
fun MosaicLibrary(ui: LibraryUi) {
    val portrait = isPortrait()
    // Portrait uses smaller blocks (5 items) than landscape (9), so any index arithmetic must use
    // this value, not a constant.
    val perBlock = if (portrait) PortraitPerBlock else PerBlock
    // Re-chunk only when the items or the block size change.
    val blocks = remember(ui.items, perBlock) { ui.items.chunked(perBlock) }
    // One list state serves both layouts, so the scroll position survives a rotation.
    val listState = rememberLazyListState()
    // Passing the orientation as a key makes a rotation refocus the selected item, because block
    // sizes change with it.
    FocusSelectedOnChange(ui, arrayOf(portrait)) { index ->
        listState.scrollToItem(if (index < perBlock) 0 else 1 + index / perBlock)
    }

    if (portrait) {
        PortraitMosaic(ui, blocks, listState)
        // Return early so the landscape layout is never composed in portrait.
        return
    }

    Row(
        modifier = Modifier.fillMaxSize().background(night).windowInsetsPadding(WindowInsets.safeDrawing),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The side menu has a fixed width and scrolls on its own, so a long filter list is not
        // clipped.
        Column(
            modifier = Modifier
                .width(176.dp)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(start = 22.dp, top = 16.dp, end = 8.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            val appName = stringResource(R.string.app_name)
            Text(
                text = appName.uppercase(),
                color = accent,
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold, letterSpacing = 4.sp),
            )
            Spacer(Modifier.height(14.dp))
            ui.filters.forEach { filter ->
                MenuEntry(
                    stringResource(filter.label),
                    (ui.filterCounts[filter] ?: 0).toString(),
                    filter == ui.filter,
                ) { ui.onFilter(filter) }
            }
            Spacer(Modifier.height(10.dp))
            // With no platform chosen, the label falls back to the all-platforms string.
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
            Row(
                Modifier.fillMaxWidth().padding(end = 12.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                LibraryActions(ui)
            }

            ui.searchBar(Modifier.padding(top = 12.dp, end = 20.dp).fillMaxWidth(0.7f))

            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                val itemHeight = 132.dp
                // Each landscape block is three tiles tall with two gaps: 132 * 3 + 8 * 2 =
                // 412.dp.
                val rowHeight = itemHeight * 3 + TileGap * 2

                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().padding(end = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 12.dp),
                ) {
                    // The key is the block's first item id, so item ids must be unique; LazyColumn
                    // rejects duplicate keys. chunked never yields an empty block, so the
                    // "mosaic-" fallback does not come up.
                    itemsIndexed(
                        blocks,
                        key = { _, block -> "mosaic-" + block.firstOrNull()?.id.orEmpty() },
                        contentType = { _, _ -> "mosaic" },
                    ) { index, block ->
                        Block(ui, block, rowHeight, false, index)
                    }
                }
            }
        }
    }
}

@Composable
private fun PortraitMosaic(ui: LibraryUi, blocks: List<List<PortItem>>, listState: LazyListState) {
    val tileHeight = 114.dp

    Column(
        modifier = Modifier.fillMaxSize().background(night).statusBarsPadding().padding(horizontal = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        ui.searchBar(Modifier.padding(top = 10.dp).fillMaxWidth())

        Row(
            modifier = Modifier
                .padding(start = 6.dp, end = 6.dp, top = 8.dp, bottom = 10.dp)
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ui.filters.forEach { filter ->
                FilterPill(filter, ui.filter == filter, label = stringResource(filter.label), onClick = remember(ui, filter) { { ui.onFilter(filter) } })
            }
            LibraryActions(ui)
        }

        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 16.dp),
        ) {
            itemsIndexed(
                blocks,
                key = { _, block -> "mosaic-p-" + block.firstOrNull()?.id.orEmpty() },
                contentType = { _, _ -> "mosaic" },
            ) { index, block ->
                Block(ui, block, tileHeight, true, index)
            }
        }
    }
}

private val Indigo = Color(0xFF5865F2)
private val Coral = Color(0xFFFF5A5F)
private val Mint = Color(0xFF3DDC97)
private val Slate = Color(0xFF2B2E38)
