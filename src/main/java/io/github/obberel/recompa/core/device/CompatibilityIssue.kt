package io.github.obberel.recompa.core.device

/** One reason a title can't run on the device. */
sealed interface CompatibilityIssue {
    /** The device cannot execute any ABI the build needs. */
    data class UnsupportedAbi(val required: List<String>) : CompatibilityIssue

    /** The device's Android version predates the build's minimum. */
    data class AndroidTooOld(val requiredSdk: Int) : CompatibilityIssue

    /** The build needs Vulkan but the device doesn't report it. */
    data object NoVulkan : CompatibilityIssue
}
