package io.github.obberel.recompa.ui

/** Resolves each grid item's content type from the base [contentType] lambda. */
class GridItemContentTypeByIndex(
    private val contentType: (PortItem) -> Any?,
    private val items: List<PortItem>,
) : (Int) -> Any? {
    /**
     * index must be below items.size; a null result is a valid shared content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
