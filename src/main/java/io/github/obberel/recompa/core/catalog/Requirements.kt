/*
 * Serializable requirements record; minSdk uses the min_sdk key, and vulkan defaults to false.
 */
package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Requirements(
    val abi: List<String>,
    @SerialName("min_sdk") val minSdk: Int,
    val vulkan: Boolean = false,
)
