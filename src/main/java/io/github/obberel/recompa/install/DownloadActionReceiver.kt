package io.github.obberel.recompa.install

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import io.github.obberel.recompa.RecompaApplication

/** Pause, resume and cancel from the download notifications, acted on by the app's [InstallManager]. */
class DownloadActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val portId = intent.getStringExtra(EXTRA_PORT_ID) ?: return
        val manager = (context.applicationContext as RecompaApplication).installManager
        when (intent.action) {
            PAUSE -> manager.pause(portId)
            RESUME -> manager.resume(portId)
            CANCEL -> manager.cancel(portId)
        }
    }

    companion object {
        const val PAUSE = "io.github.obberel.recompa.action.PAUSE_DOWNLOAD"
        const val RESUME = "io.github.obberel.recompa.action.RESUME_DOWNLOAD"
        const val CANCEL = "io.github.obberel.recompa.action.CANCEL_DOWNLOAD"
        private const val EXTRA_PORT_ID = "io.github.obberel.recompa.extra.PORT_ID"

        fun pendingIntent(context: Context, action: String, portId: String): PendingIntent {
            val intent = Intent(context, DownloadActionReceiver::class.java)
                .setAction(action)
                .putExtra(EXTRA_PORT_ID, portId)
            // One request code per action and port, so no notification's action replaces another's.
            return PendingIntent.getBroadcast(context, "$action:$portId".hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }
}
