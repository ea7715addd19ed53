/*
 * Hands the port id, the parsed package name and the APK file to commitSession.
 */
package io.github.obberel.recompa.install

import android.content.pm.PackageInfo
import io.github.obberel.recompa.core.catalog.Port
import java.io.File

internal suspend fun InstallManager.commitInstall(
    port: Port,
    info: PackageInfo,
    apk: File,
) {
    commitSession(port.id, info.packageName, apk)
}
