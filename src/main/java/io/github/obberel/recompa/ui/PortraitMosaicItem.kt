/*
 * Lays out the same block mosaic as the wide library, but with a span of 2 per block and an
 * always-compact header. The header shows the total number of ports across all blocks, with a
 * header and footer inside a scaffold that holds the import button.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun PortraitMosaic(ui: LibraryUi, blocks: List<List<PortItem>>, unit: Dp) {
    val state = rememberLazyListState()
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        floatingActionButton = { ImportFab(ui.onImport) },
    ) { pad ->
        LazyColumn(
            state = state,
            modifier = Modifier.padding(pad).padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 72.dp, bottom = 96.dp),
        ) {
            // Compact is fixed to true and does not depend on screen width, unlike the list view's
            // 600dp check. Blocks of 2, 2 and 1 give a count of 5.
            libraryHeader(ui, compact = true, count = blocks.sumOf { it.size })

            // Keys follow the index, so a block keeps its key only while its position stays the
            // same. The mirroring alternates by index: 0 is plain, 1 is mirrored, 2 is plain.
            itemsIndexed(
                items = blocks, key = { i, _ -> "block-$i" },
            ) { i, block ->
                // Every other block is mirrored.
                Block(ui, block, unit, mirrored = i % 2 == 1, span = 2)
            }

            item { LibraryFooter() }
        }
    }
}
