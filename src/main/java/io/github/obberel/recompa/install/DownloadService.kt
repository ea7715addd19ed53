/*
 * Keeps the install manager's active downloads, verifications and installs visible in one ongoing
 * foreground notification, and posts separate per-port notifications for paused downloads and
 * install confirmations. onStartCommand promotes the service to the foreground right away, then,
 * on its first start only, launches one collector over phases combined with updatingAll. The
 * collector refreshes the notification at most every 500 ms and stops the service once nothing is
 * active and updatingAll is false. The foreground, paused and confirm notifications all use id 2,
 * and the paused and confirm ones add per-port tags so they never replace each other.
 */
package io.github.obberel.recompa.install

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import io.github.obberel.recompa.MainActivity
import io.github.obberel.recompa.R
import io.github.obberel.recompa.RecompaApplication
import io.github.obberel.recompa.data.AppLanguage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate

/**
 * Foreground service that keeps downloads and the subsequent install alive when the user
 * leaves the app. A separate, high-importance channel asks the user to confirm an install
 * when the system needs user confirmation.
 */
class DownloadService : Service() {
    /**
     * The collector runs on the main thread under a SupervisorJob, and onDestroy cancels this
     * scope so collection ends with the service.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * onStartCommand runs on every start call, so this flag keeps each service instance to a
     * single collector.
     */
    private var started = false

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with AppLanguage.wrap, the same wrapping the companion applies
        // before it reads strings.
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = application as RecompaApplication
        val manager = app.installManager

        // Called on every start, before the collector check, so every startForegroundService call
        // is followed by startForeground, using a snapshot of the current phases.
        startInForeground(notification(manager, active(manager.phases.value)))

        if (!started) {
            started = true
            scope.launch {
                // combine emits a new pair whenever either flow changes, and conflate keeps only
                // the newest pair while the collector is suspended in delay.
                manager.phases
                    .combine(manager.updatingAll) { phases, updatingAll -> active(phases) to updatingAll }
                    .conflate()
                    .collect { (active, updatingAll) ->
                        // Keep the service alive while updatingAll is set even with no
                        // active downloads. Stops only once it clears and nothing else
                        // is active.
                        if (active.isEmpty() && !updatingAll) {
                            // Removing the foreground notification and then calling stopSelf leads
                            // to onDestroy, which cancels this collector.
                            ServiceCompat.stopForeground(this@DownloadService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                            stopSelf()
                        } else {
                            notify(notification(manager, active))
                            // This throttles refreshes: ten progress emissions within one second
                            // produce about two notification updates, each showing the latest
                            // state.
                            delay(UPDATE_INTERVAL_MS)
                        }
                    }
            }
        }

        // The system will not recreate the service after killing it; only another start() call
        // brings it back.
        return START_NOT_STICKY
    }

    /**
     * The system calls this when the time allowed for the foreground service type runs out, and
     * the service then stops itself.
     */
    override fun onTimeout(startId: Int, fgsType: Int) = stopSelf()

    override fun onDestroy() {
        scope.cancel(); super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startInForeground(notification: Notification) {
        // Foreground service types exist only from Android Q, so earlier versions pass 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    private fun notify(notification: Notification) {
        if (canNotify(this)) {
            try {
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification)
            } catch (_: SecurityException) {
                // Permission revoked between check and notify — nothing to do.
            }
        }
    }

    /**
     * Describes the first active entry in detail. With three entries active, the subtext reports
     * the other 2.
     */
    private fun notification(manager: InstallManager, active: List<Pair<String, InstallPhase>>): Notification {
        // Runs on every build; creating a channel whose id already exists does not add a second
        // channel.
        createChannel(this, CHANNEL_ID, R.string.downloads_channel, NotificationManager.IMPORTANCE_LOW)
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(openApp(this))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

        // An empty list happens when updatingAll is set with nothing active, or on a start before
        // any phase is active, and shows the awaiting-user text.
        val (portId, phase) = active.firstOrNull() ?: return builder
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.phase_awaiting_user))
            .build()

        builder.setContentTitle(manager.label(portId))
        if (active.size > 1) builder.setSubText(getString(R.string.downloads_more, active.size - 1))
        when (phase) {
            is InstallPhase.Downloading -> {
                val p = phase.progress
                builder.setContentText(getString(R.string.phase_downloading))
                // Scales the progress fraction to percent with truncation, so 0.425 gives 42 of
                // 100; a null progress shows an indeterminate bar.
                if (p != null) builder.setProgress(100, (p * 100).toInt(), false)
                else builder.setProgress(0, 0, true)
                // Only a running download offers Pause, which is routed through
                // DownloadActionReceiver with the port id.
                builder.addAction(
                    0, getString(R.string.action_pause),
                    DownloadActionReceiver.pendingIntent(this, "io.github.obberel.recompa.action.PAUSE_DOWNLOAD", portId),
                )
            }
            // Because active() passes only three phases, the else branch below handles Installing.
            InstallPhase.Verifying ->
                builder.setContentText(getString(R.string.phase_verifying)).setProgress(0, 0, true)
            else ->
                builder.setContentText(getString(R.string.phase_installing)).setProgress(0, 0, true)
        }
        return builder.build()
    }

    companion object {
        private const val CHANNEL_ID = "downloads"
        private const val CONFIRM_CHANNEL_ID = "install-confirm"
        /**
         * Shared by the foreground, paused and confirm notifications; the tags set by pausedTag
         * and confirmTag tell them apart.
         */
        private const val NOTIFICATION_ID = 2
        private const val UPDATE_INTERVAL_MS = 500L

        /**
         * Entries keep the map's iteration order, which decides which entry notification() shows
         * first.
         */
        private fun active(phases: Map<String, InstallPhase>): List<Pair<String, InstallPhase>> =
            phases.filterValues {
                it is InstallPhase.Downloading ||
                    it == InstallPhase.Verifying ||
                    it == InstallPhase.Installing
            }.map { it.key to it.value }

        fun start(context: Context) {
            // Starting a foreground service from the background may throw; ignore it.
            try {
                // Throws IllegalStateException when the system forbids starting a service from the
                // background; the call is then silently dropped.
                ContextCompat.startForegroundService(context, Intent(context, DownloadService::class.java))
            } catch (_: IllegalStateException) {
            }
        }

        /** Notify the user to confirm an install they're not looking at. Skipped in-foreground. */
        fun notifyConfirm(context: Context, portId: String, label: String, confirm: Intent) {
            // Returns without posting if the process counts as foreground or notifications are not
            // allowed.
            if (isInForeground() || !canNotify(context)) return
            val ctx = AppLanguage.wrap(context)
            createChannel(ctx, CONFIRM_CHANNEL_ID, R.string.confirm_channel, NotificationManager.IMPORTANCE_HIGH)
            // Using the port id's hash as the request code gives each port its own PendingIntent,
            // and FLAG_UPDATE_CURRENT refreshes that port's earlier intent with this confirm
            // intent.
            val pending = PendingIntent.getActivity(context, portId.hashCode(), confirm,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            // Strings come from the language-wrapped ctx, while the builder and PendingIntent use
            // the given context.
            val notification = NotificationCompat.Builder(context, CONFIRM_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(ctx.getString(R.string.confirm_notification_title, label))
                .setContentText(ctx.getString(R.string.confirm_notification_text))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build()
            try {
                // The tag and id pair must match cancelConfirm for that notification to be
                // removable later.
                NotificationManagerCompat.from(context).notify(confirmTag(portId), NOTIFICATION_ID, notification)
            } catch (_: SecurityException) {}
        }

        /** A paused, resumable notification with Resume and Cancel actions. */
        fun notifyPaused(context: Context, portId: String, label: String) {
            // The permission check comes before channel creation, so nothing is created when
            // posting is not allowed.
            if (!canNotify(context)) return
            val ctx = AppLanguage.wrap(context)
            createChannel(ctx, CHANNEL_ID, R.string.downloads_channel, NotificationManager.IMPORTANCE_LOW)
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(label)
                .setContentText(ctx.getString(R.string.phase_paused))
                .setContentIntent(openApp(context))
                .setOnlyAlertOnce(true)
                .addAction(0, ctx.getString(R.string.action_resume),
                    DownloadActionReceiver.pendingIntent(context, "io.github.obberel.recompa.action.RESUME_DOWNLOAD", portId))
                .addAction(0, ctx.getString(R.string.cancel),
                    DownloadActionReceiver.pendingIntent(context, "io.github.obberel.recompa.action.CANCEL_DOWNLOAD", portId))
                .build()
            try {
                // A later call for the same port replaces this notification because the tag and id
                // pair is the same.
                NotificationManagerCompat.from(context).notify(pausedTag(portId), NOTIFICATION_ID, notification)
            } catch (_: SecurityException) {}
        }

        fun cancelPaused(context: Context, portId: String) {
            // Cancelling a tag that has no notification has no effect.
            NotificationManagerCompat.from(context).cancel(pausedTag(portId), NOTIFICATION_ID)
        }

        /**
         * The prefix keeps a port's paused notification apart from its confirm notification.
         */
        private fun pausedTag(portId: String) = "paused:$portId"

        fun cancelConfirm(context: Context, portId: String) {
            NotificationManagerCompat.from(context).cancel(confirmTag(portId), NOTIFICATION_ID)
        }

        private fun confirmTag(portId: String) = "confirm:$portId"

        private fun isInForeground(): Boolean {
            val info = ActivityManager.RunningAppProcessInfo()
            // Fills info with this process's importance. Smaller values mean more important, so
            // anything at or below the foreground level counts as in foreground.
            ActivityManager.getMyMemoryState(info)
            return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }

        /**
         * POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions
         * always return true.
         */
        internal fun canNotify(context: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED

        internal fun createChannel(context: Context, id: String, name: Int, importance: Int) {
            val channel = NotificationChannel(id, context.getString(name), importance)
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }

        internal fun openApp(context: Context): PendingIntent {
            // NEW_TASK allows the launch from a non-activity context, and CLEAR_TOP brings an
            // existing MainActivity to the top.
            val intent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            // Request code 0 with the same intent means every call refers to one shared
            // PendingIntent.
            return PendingIntent.getActivity(context, 0, intent, flags)
        }
    }
}
