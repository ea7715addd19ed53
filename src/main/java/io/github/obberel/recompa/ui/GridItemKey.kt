/*
 * Maps a grid index to the key computed from items[index].
 */
package io.github.obberel.recompa.ui

private class GridItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
