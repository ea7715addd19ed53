/*
 * Carries the rejected schema number, and its message states it exceeds schema 1.
 */
package io.github.obberel.recompa.core.catalog

class UnsupportedCatalogException(val schemaVersion: Int) :
    Exception("Catalog schema $schemaVersion is newer than 1")
