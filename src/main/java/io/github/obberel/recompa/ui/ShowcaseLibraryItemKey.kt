/*
 * Builds a list key by passing an index and its item to the supplied key function.
 */
package io.github.obberel.recompa.ui

internal class ShowcaseLibraryItemKey(
    private val key: (Int, PortItem) -> Any,
    private val items: List<PortItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
