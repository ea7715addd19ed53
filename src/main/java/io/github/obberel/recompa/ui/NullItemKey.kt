/*
 * Maps any item, including null, to a null key.
 */
package io.github.obberel.recompa.ui

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
