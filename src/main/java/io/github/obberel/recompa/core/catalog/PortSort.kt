package io.github.obberel.recompa.core.catalog

import java.text.Normalizer
import java.util.Locale

/** Sort orders of the port list. */
enum class PortSort(val id: String) {
    DEFAULT("default"),
    GAME("game"),
    ADDED("added"),
    UPDATED("updated"),
    RATING("rating"),
    DOWNLOADS("downloads");

    /**
     * Sorts by this key and breaks ties by the game's alphabetical order.
     * DEFAULT sorts by the port's name alone, with no tie-break.
     * `port` gets the [Port] of each entry.
     */
    fun <T> sort(items: List<T>, port: (T) -> Port): List<T> {
        // No leading article and no accents: "The Burning" goes under B, not T.
        val byGame = compareBy<T> { sortKey(port(it)) }
        // Titles lose a leading article and their accents before comparing, so "The Messenger"
        // sorts under M.
        val primary = when (this) {
            GAME -> byGame
            DEFAULT -> compareBy { port(it).name.lowercase() }
            // A missing date becomes "", which sorts after any date in descending order, so
            // undated ports go last.
            ADDED -> compareByDescending<T> { port(it).addedAt ?: "" }.then(byGame)
            UPDATED -> compareByDescending<T> { lastRelease(port(it)) ?: "" }.then(byGame)
            // Ports with no reports rate -1, below any rated port. Equal ratings put the port with
            // more reports first.
            RATING -> compareByDescending<T> { rating(port(it)) }
                .thenByDescending { port(it).reports.sumOf { r -> r.total } }
                .then(byGame)
            DOWNLOADS -> compareByDescending<T> { port(it).downloads ?: 0L }.then(byGame)
        }
        // sortedWith is stable, so DEFAULT keeps input order for equal names.
        return items.sortedWith(primary)
    }

    companion object {
        /** Articles skipped when sorting alphabetically, by language. */
        private val articles = listOf(
            "the ", "a ", "an ",          // English
            "el ", "la ", "los ", "las ",  // Spanish
            "le ", "les ", "l'",           // French
            "der ", "die ", "das ",        // German
            "o ", "os ",                   // Portuguese
        )

        private val marks = Regex("\\p{M}+")

        /**
         * A null or unknown id falls back to DEFAULT.
         */
        fun fromId(id: String?): PortSort = entries.firstOrNull { it.id == id } ?: DEFAULT

        /**
         * Normalized alphabetical key: lowercase, without accents (á → a) and without a
         * leading article. So "Ábacus" goes under A and "The Messenger" under M.
         */
        fun sortKey(port: Port): String {
            val base = (port.sortName ?: port.game).trim()
            // NFD splits "á" into "a" plus a combining mark, which the regex then removes.
            val noAccents = Normalizer.normalize(base, Normalizer.Form.NFD)
                .replace(marks, "")
                .lowercase()
            // The length check leaves a title that is only an article unchanged, so the key is
            // never emptied.
            val article = articles.firstOrNull { noAccents.startsWith(it) && noAccents.length > it.length }
            return if (article != null) noAccents.removePrefix(article).trimStart() else noAccents
        }

        /** Date of the newest release of any fork (ISO, lexical order). */
        fun lastRelease(port: Port): String? =
            port.forks.mapNotNull { it.release?.publishedAt }.maxOrNull()

        /**
         * The port's rating: the share of "great" and "playable" reports
         * in the total, smoothed (+1 / +2). With no reports it returns -1.
         */
        fun rating(port: Port): Double {
            val total = port.reports.sumOf { it.total }
            if (total == 0) return -1.0
            val good = port.reports.sumOf { it.great + it.playable }
            // 3 good of 4 reports gives (3+1)/(4+2) ≈ 0.67, and a single good report gives 2/3,
            // not 1.
            return (good + 1.0) / (total + 2.0)
        }
    }
}
