package io.github.obberel.recompa.core.catalog

import java.text.Normalizer
import java.util.Locale

/** Ordenaciones del listado de ports. */
enum class PortSort(val id: String) {
    DEFAULT("default"),
    GAME("game"),
    ADDED("added"),
    UPDATED("updated"),
    RATING("rating"),
    DOWNLOADS("downloads");

    /**
     * Ordena por esta clave y, ante empates, por orden alfabético del juego.
     * DEFAULT ordena solo por nombre del port, sin desempate.
     * `port` extrae el [Port] de cada entrada.
     */
    fun <T> sort(items: List<T>, port: (T) -> Port): List<T> {
        // Sin artículo inicial y sin tildes: "Burning" va con la B, no con la T.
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
        /** Artículos a saltar al ordenar alfabéticamente, por idioma. */
        private val articles = listOf(
            "the ", "a ", "an ",          // inglés
            "el ", "la ", "los ", "las ",  // español
            "le ", "les ", "l'",           // francés
            "der ", "die ", "das ",        // alemán
            "o ", "os ",                   // portugués
        )

        private val marks = Regex("\\p{M}+")

        /**
         * A null or unknown id falls back to DEFAULT.
         */
        fun fromId(id: String?): PortSort = entries.firstOrNull { it.id == id } ?: DEFAULT

        /**
         * Clave alfabética normalizada: minúsculas, sin acentos (á → a) y sin
         * artículo inicial. Así "Ábacus" va con la A y "The Messenger" con la M.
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

        /** Fecha del release más reciente de cualquier fork (ISO, orden léxico). */
        fun lastRelease(port: Port): String? =
            port.forks.mapNotNull { it.release?.publishedAt }.maxOrNull()

        /**
         * Valoración del port: proporción de informes "great" y "playable"
         * sobre el total, suavizada (+1 / +2). Sin informes devuelve -1.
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
