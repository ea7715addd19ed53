/*
 * Sorts link candidates by label, ignoring case; root-locale lowercasing keeps the order the same
 * whatever the device language.
 */
package io.github.obberel.recompa.install

import java.util.Locale

internal class LinkCandidateLabelComparator : Comparator<LinkCandidate> {
    override fun compare(a: LinkCandidate, b: LinkCandidate): Int =
        compareValues(a.label.lowercase(Locale.ROOT), b.label.lowercase(Locale.ROOT))
}
