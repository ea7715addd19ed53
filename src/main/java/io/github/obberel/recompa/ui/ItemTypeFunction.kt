/*
 * Reports a null content type for every valid item index.
 */
package io.github.obberel.recompa.ui

internal class ItemTypeFunction<T : Any>(private val items: List<T>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
