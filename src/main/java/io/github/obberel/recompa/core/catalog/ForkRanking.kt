package io.github.obberel.recompa.core.catalog

/** Pick the strongest build of a game from its [Fork]s. */
object ForkRanking {

    /** Player votes rolled up: great and playable count for, broken counts against. */
    fun score(reports: List<DeviceReport>): Int =
        reports.sumOf { it.great + it.playable - it.broken }

    /** The fork worth recommending: highest score, then most great calls, and never one with no
     *  release. Null when none qualify. */
    fun best(forks: List<Fork>): Fork? =
        forks
            .withIndex()
            .filter { it.value.release != null }
            .maxWithOrNull(
                compareBy<IndexedValue<Fork>> { score(it.value.reports) }
                    .thenBy { it.value.reports.sumOf { r -> r.great } }
                    // ties break toward the first-listed build
                    .thenByDescending { it.index },
            )?.value
}
