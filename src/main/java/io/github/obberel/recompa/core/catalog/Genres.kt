package io.github.obberel.recompa.core.catalog

/** The known genres in their canonical order, plus per-genre tallies. */
object Genres {

    /**
     * Position in this list sets the order of counts(); any genre not listed here sorts after all
     * of these.
     */
    val ALL = listOf(
        "action", "adventure", "platform", "shooter", "rpg", "fighting", "racing",
        "sports", "strategy", "simulation", "puzzle", "horror", "arcade", "music",
    )

    /** How many ports carry each genre, in the canonical order; unknown genres go last. */
    fun counts(ports: List<Port>): List<Pair<String, Int>> =
        ports.flatMap { it.genres.distinct() }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedBy { ALL.indexOf(it.key).let { i -> if (i < 0) Int.MAX_VALUE else i } }
            .map { it.key to it.value }
}
