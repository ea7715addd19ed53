package io.github.obberel.recompa.ui

import androidx.annotation.StringRes
import io.github.obberel.recompa.R

/** Catalog list filters — [label] is the string resource shown for each. */
enum class Filter(@StringRes val label: Int) {
    /**
     * Entries keep declaration order, so reordering them reorders anything built from entries.
     */
    ALL(R.string.filter_all),
    NEW(R.string.filter_new),
    COMPATIBLE(R.string.filter_compatible),
    INSTALLED(R.string.filter_installed),
    FAVORITES(R.string.filter_favorites),
    DUAL_SCREEN(R.string.filter_dual_screen),
}
