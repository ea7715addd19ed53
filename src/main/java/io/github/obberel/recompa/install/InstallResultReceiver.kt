package io.github.obberel.recompa.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

import androidx.core.content.IntentCompat

import io.github.obberel.recompa.RecompaApplication

/**
 * Receives the result of a PackageInstaller session: launches the system confirmation when user
 * action is needed, and reports the outcome to the [InstallManager].
 */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A result without a port id can't be matched to any install, so it is ignored.
        val portId = intent.getStringExtra(EXTRA_PORT_ID) ?: return
        val manager = (context.applicationContext as RecompaApplication).installManager
        // A missing status defaults to failure and falls through to onFailed.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> manager.onInstalled(portId)
            // Start the system confirmation; the port then settles to [AwaitingUser].
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                if (confirm != null) {
                    // This context is not an Activity, so starting an activity from it needs a new
                    // task.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(confirm)
                    // Also post a notification that leads back to the confirmation.
                    DownloadService.notifyConfirm(
                        context, portId, manager.label(portId), confirm,
                    )
                }
                // Reported even when no confirmation intent arrived, so the port still leaves its
                // active phase.
                manager.onAwaitingUser(portId)
            }
            else -> manager.onFailed(
                portId,
                intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE),
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
            )
        }
    }

    companion object {
        const val EXTRA_PORT_ID = "io.github.obberel.recompa.extra.PORT_ID"
    }
}
