/*
 * Records whether a loaded catalog was freshly downloaded or read from the local cache file.
 */
package io.github.obberel.recompa.data

/**
 * CACHE is used only when loading hits an IOException and the cached copy still parses.
 */
enum class CatalogSource { NETWORK, CACHE }
