package io.github.obberel.recompa.ui

/** Resolves each grid item's key from the base [key] lambda. */
class GridItemKeyByIndex(
    private val key: (PortItem) -> Any,
    private val items: List<PortItem>,
) : (Int) -> Any {
    /**
     * index must be below items.size; the key lambda sees the item, never the index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
