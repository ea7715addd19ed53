package io.github.obberel.recompa.install

/** An installed launcher app the user may bind to a fork. */
data class LinkCandidate(val label: String, val packageName: String)
