/*
 * Returns a null content type for each index after reading items[index].
 */
package io.github.obberel.recompa.ui

private class IndexedNullContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
