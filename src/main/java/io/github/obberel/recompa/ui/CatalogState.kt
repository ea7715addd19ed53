package io.github.obberel.recompa.ui

/**
 * Sealed, so an exhaustive when must handle Loading, Ready and Failed; adding a state forces each
 * such when to change.
 */
sealed interface CatalogState {
    data object Loading : CatalogState

    // fromCache marks items that were not freshly loaded; platformNames maps platform ids to display names.
    data class Ready(
        val items: List<PortItem>,
        val fromCache: Boolean,
        val feedbackUrls: List<String> = emptyList(),
        val platformNames: Map<String, String> = emptyMap(),
    ) : CatalogState

    data class Failed(val reason: Reason) : CatalogState

    enum class Reason { NETWORK, NEWER_CATALOG }
}
