/*
 * Serializable delivery record with a required mode, plus a path and filename that default to
 * null.
 */
package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.Serializable

@Serializable
data class Delivery(
    val mode: DeliveryMode,
    val path: String? = null,
    val filename: String? = null,
)
