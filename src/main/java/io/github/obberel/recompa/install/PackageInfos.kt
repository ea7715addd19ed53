@file:Suppress("DEPRECATION")

package io.github.obberel.recompa.install

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import io.github.obberel.recompa.core.install.InstalledPackage
import io.github.obberel.recompa.core.install.Sha256

/** The installed package's info with its signers, or null when [pkg] is not installed. */
fun packageInfoOrNull(pm: PackageManager, pkg: String): PackageInfo? =
    try {
        pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

@JvmName("packageInfoOrNullOf")
fun PackageManager.packageInfoOrNull(pkg: String): PackageInfo? = packageInfoOrNull(this, pkg)

/** This build's own version name, empty when the package manager does not know it. */
fun Context.appVersionName(): String = packageManager.packageInfoOrNull(packageName)?.versionName.orEmpty()

/** An APK file's own info with its signers, or null when it does not parse. */
fun PackageManager.archiveInfo(path: String): PackageInfo? =
    getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES)

fun PackageManager.launcherActivities(intent: Intent): List<ResolveInfo> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
    else queryIntentActivities(intent, 0)

val PackageInfo.versionCodeCompat: Long
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) longVersionCode else versionCode.toLong()

/** SHA-256 (lowercase hex) of each signing certificate; a rotated key gives its current signers. */
fun PackageInfo.signerSha256(): List<String> {
    val certs = signingInfo?.let { if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory }
        ?: signatures
    return certs.orEmpty().map { Sha256.hex(it.toByteArray()) }
}

fun PackageInfo.toInstalledPackage(): InstalledPackage = InstalledPackage(packageName, versionName, signerSha256())
