package io.github.obberel.recompa.core.update

/** One renderable block of release notes. */
sealed interface NotesBlock {
    /**
     * Each block's text is a list of runs; unstyled runs keep default flags.
     */
    data class Heading(val text: List<Inline>) : NotesBlock
    data class Bullet(val text: List<Inline>) : NotesBlock
    data class Paragraph(val text: List<Inline>) : NotesBlock
}
