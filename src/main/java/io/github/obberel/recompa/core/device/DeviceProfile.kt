package io.github.obberel.recompa.core.device

/**
 * What the device reports about itself, compared against the catalog's
 * [io.github.obberel.recompa.core.catalog.Requirements].
 */
data class DeviceProfile(
    val supportedAbis: List<String>,
    val sdkInt: Int,
    val hasVulkan: Boolean,
)
