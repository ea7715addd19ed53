package io.github.obberel.recompa.core.device

import io.github.obberel.recompa.core.catalog.Requirements

/**
 * Pure, testable compatibility check between a title's [Requirements] and a [DeviceProfile].
 *
 * An *empty* result means the entry is compatible. An empty ABI list counts as unsupported.
 */
object Compatibility {
    fun check(
        requirements: Requirements,
        device: DeviceProfile,
    ): List<CompatibilityIssue> = buildList {
        // none() is true on an empty list, so a build listing no ABIs is always reported as
        // UnsupportedAbi.
        if (requirements.abi.none { it in device.supportedAbis }) {
            add(CompatibilityIssue.UnsupportedAbi(requirements.abi))
        }
        if (device.sdkInt < requirements.minSdk) {
            add(CompatibilityIssue.AndroidTooOld(requirements.minSdk))
        }
        if (requirements.vulkan && !device.hasVulkan) {
            add(CompatibilityIssue.NoVulkan)
        }
    }
}
