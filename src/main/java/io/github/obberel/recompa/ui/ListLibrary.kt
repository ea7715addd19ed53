/*
 * Draws the library as one scrolling list inside a scaffold with an import button: a header, then
 * the given letter dividers and port rows in their given order, then a footer. A screen width
 * below 600dp picks the compact header and narrow rows together, so both always share one layout.
 * The header count covers ports only, not dividers.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.obberel.recompa.ui.theme.Accent
import io.github.obberel.recompa.ui.theme.Rajdhani

@Composable
internal fun ListLibrary(ui: LibraryUi, items: List<ListEntry>) {
    // Only width is checked, not orientation: a 411dp-wide screen gives true and an 800dp-wide one
    // gives false.
    val portrait = LocalConfiguration.current.screenWidthDp < 600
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
            // Dividers are left out of the count: [Letter A, Entry, Entry, Letter B, Entry] gives
            // 3.
            libraryHeader(ui, compact = portrait, count = items.count { it is ListEntry.Entry })

            itemsIndexed(
                items = items,
                key = { _, it -> if (it is ListEntry.Entry) it.item.port.id else "letter-${(it as ListEntry.Letter).letter}" },
            ) { _, entry ->
                when (entry) {
                    is ListEntry.Letter -> Text(
                        entry.letter,
                        Modifier.padding(start = 16.dp, top = 6.dp, bottom = 2.dp),
                        color = Accent,
                        style = TextStyle(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = Rajdhani,
                            letterSpacing = 2.sp,
                        ),
                    )
                    // Rows take the header's layout: wide from 600dp on.
                    is ListEntry.Entry -> ListRow(ui, entry.item, portrait = portrait)
                }
            }

            // The footer is the last item, after every row.
            item { LibraryFooter() }
        }
    }
}
