/*
 * Tests Compatibility.check, which compares a port's Requirements with a DeviceProfile and returns
 * one issue for each unmet requirement.
 */
package io.github.obberel.recompa.core.device

import io.github.obberel.recompa.core.catalog.Requirements
import org.junit.Assert.assertEquals
import org.junit.Test

class CompatibilityTest {
    /**
     * Two ABIs, SDK 30 and no Vulkan, so each kind of issue can be triggered.
     */
    private val phone = DeviceProfile(listOf("arm64-v8a", "armeabi-v7a"), sdkInt = 30, hasVulkan = false)

    @Test fun reportsEachUnmetRequirement() {
        // Sharing any one ABI is enough, and a minimum SDK equal to the device's passes.
        assertEquals(emptyList<CompatibilityIssue>(), Compatibility.check(Requirements(listOf("x86", "armeabi-v7a"), 30), phone))
        // Issues come in a fixed order: ABI, then SDK, then Vulkan. UnsupportedAbi carries the
        // required ABI list and AndroidTooOld carries the required SDK.
        assertEquals(
            listOf(CompatibilityIssue.UnsupportedAbi(listOf("x86")), CompatibilityIssue.AndroidTooOld(31), CompatibilityIssue.NoVulkan),
            Compatibility.check(Requirements(listOf("x86"), 31, vulkan = true), phone),
        )
        // A build that lists no ABI is never supported.
        assertEquals(listOf(CompatibilityIssue.UnsupportedAbi(emptyList())), Compatibility.check(Requirements(emptyList(), 21), phone))
    }
}
