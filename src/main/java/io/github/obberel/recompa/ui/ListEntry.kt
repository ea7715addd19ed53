package io.github.obberel.recompa.ui

// A row in the library list: a letter header or a game entry.
internal sealed interface ListEntry {
    /**
     * A data class, so two headers with the same letter compare equal.
     */
    data class Letter(val letter: String) : ListEntry
    /**
     * Equal whenever the wrapped items are equal.
     */
    data class Entry(val item: PortItem) : ListEntry
}
