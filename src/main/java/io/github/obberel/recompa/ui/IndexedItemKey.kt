/*
 * Builds an index-based key that sees both the index and items[index].
 */
package io.github.obberel.recompa.ui

private class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
