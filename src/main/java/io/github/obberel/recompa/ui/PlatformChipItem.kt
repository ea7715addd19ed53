/*
 * Renders one platform chip from a (platform, count) pair, checked when the platform equals
 * selected.
 */
package io.github.obberel.recompa.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun LazyItemScope.PlatformChipItem(
    index: Int,
    items: List<Pair<String, Int>>,
    selected: String?,
    onPlatform: (String) -> Unit,
    reveal: (Int) -> Unit,
) {
    val (platform, count) = items[index]
    // A platform with count 12 yields its display name followed by " · 12".
    val label = "${platformName(platform)} · $count"
    val checked = platform == selected
    val onClick = remember(onPlatform, platform) { { onPlatform(platform) } }
    // Reveals the following chip, so for index 3 it calls reveal(4).
    val next = remember(reveal, index) { { reveal(index + 1) } }
    Chip(label, checked, onClick, next)
}
