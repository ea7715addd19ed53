package io.github.obberel.recompa.core.update

/** A run of text with its inline styling (bold, code, or a link). */
data class Inline(
    val text: String,
    val bold: Boolean = false,
    val code: Boolean = false,
    val url: String? = null,
)
