/*
 * Maps a list index to the key computed from that index and its item.
 */
package io.github.obberel.recompa.ui

internal class ItemKeyFunction<T : Any>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(index, items[index])
}
