/*
 * Turns an item-based content type function into an index-based one over items.
 */
package io.github.obberel.recompa.ui

private class GridItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
