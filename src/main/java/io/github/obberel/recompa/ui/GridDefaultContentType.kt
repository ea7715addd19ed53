package io.github.obberel.recompa.ui

/** Grid default content type: no content type for any item. */
object GridDefaultContentType : (Any?) -> Any? {
    /**
     * Null for every item puts all items under one content type, so any slot can be reused.
     */
    override fun invoke(item: Any?): Any? = null
}
