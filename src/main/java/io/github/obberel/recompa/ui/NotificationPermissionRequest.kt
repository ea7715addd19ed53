/*
 * Requests POST_NOTIFICATIONS at most once, as recorded in the user preferences, only on Android
 * 13 and up and only while the permission is not granted.
 */
package io.github.obberel.recompa.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/** Asks once for the notification permission (Android 13+), for download progress and update news. */
@Composable
fun NotificationPermissionRequest() {
    // The permission is requested at runtime only from API 33, so older versions return before
    // composing anything.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val context = LocalContext.current
    val prefs = rememberUserPrefs()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    LaunchedEffect(Unit) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (granted || prefs.askedNotificationPermission) return@LaunchedEffect
        // The flag is set before the prompt, so a denied or dismissed request is not asked again.
        prefs.askedNotificationPermission = true
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
