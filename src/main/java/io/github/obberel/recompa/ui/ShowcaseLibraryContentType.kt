/*
 * Maps a list index to a content type, always returning null.
 */
package io.github.obberel.recompa.ui

internal class ShowcaseLibraryContentType(
    private val items: List<PortItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
