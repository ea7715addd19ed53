/*
 * Holds result counts and their working percentage.
 */
package io.github.obberel.recompa.ui

internal class ReportSummary(
    val total: Int,
    val great: Int,
    val playable: Int,
    val broken: Int,
) {
    /**
     * Truncates, so 2 of 3 gives 66; zero total gives 0.
     */
    val workingPercent: Int get() = if (total == 0) 0 else (great + playable) * 100 / total
}
