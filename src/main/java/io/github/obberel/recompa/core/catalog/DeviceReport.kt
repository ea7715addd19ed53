package io.github.obberel.recompa.core.catalog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A single device's report: counts per tag + most recent tag and time. */
@Serializable
data class DeviceReport(
    val device: String,
    val great: Int = 0,
    val playable: Int = 0,
    val broken: Int = 0,
    @SerialName("last_tag") val lastTag: String? = null,
    @SerialName("last_at") val lastAt: String? = null,
) {
    /**
     * Having no backing field, this is never serialized and always matches the three counts.
     */
    val total: Int get() = great + playable + broken
}
