/*
 * Pairs a CatalogIndex with the CatalogSource it came from.
 */
package io.github.obberel.recompa.data

import io.github.obberel.recompa.core.catalog.CatalogIndex

data class LoadedCatalog(
    val index: CatalogIndex,
    val source: CatalogSource,
)
