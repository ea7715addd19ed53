package io.github.obberel.recompa.data

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import io.github.obberel.recompa.core.device.DeviceProfile

/** The running device, as the catalog's requirements and the reports name it. */
object AndroidDevice {
    fun profile(application: Application): DeviceProfile = DeviceProfile(
        supportedAbis = Build.SUPPORTED_ABIS.toList(),
        sdkInt = Build.VERSION.SDK_INT,
        hasVulkan = application.packageManager.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION),
    )

    /** The Android version that API level [sdk] shipped as, e.g. 26 → "8.0". */
    fun versionName(sdk: Int): String = VERSIONS[sdk] ?: "API $sdk"

    fun modelName(): String =
        if (Build.MODEL.startsWith(Build.MANUFACTURER, ignoreCase = true)) Build.MODEL
        else "${Build.MANUFACTURER} ${Build.MODEL}"

    private val VERSIONS = mapOf(
        21 to "5.0", 22 to "5.1", 23 to "6", 24 to "7.0", 25 to "7.1", 26 to "8.0", 27 to "8.1",
        28 to "9", 29 to "10", 30 to "11", 31 to "12", 32 to "12L", 33 to "13", 34 to "14", 35 to "15", 36 to "16",
    )
}
