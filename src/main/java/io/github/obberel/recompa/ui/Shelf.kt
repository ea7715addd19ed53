/*
 * Groups a list of port items under a key and a title.
 */
package io.github.obberel.recompa.ui

internal class Shelf(val key: String, val title: String, val items: List<PortItem>)
