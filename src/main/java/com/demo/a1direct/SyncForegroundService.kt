/*
 * Keeps a low-importance ongoing notification on screen while a sync runs, by running as a started
 * foreground service. Callers go through the companion's start, update and stop. Start and update
 * both send an intent that carries the text, and each onStartCommand posts the same notification
 * id again, so the text is replaced in place. onCreate creates the channel before any notification
 * is built.
 */
package com.demo.a1direct

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

class SyncForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra falls back to the fixed default text.
        val text = intent?.getStringExtra(EXTRA_TEXT) ?: "\u6b63\u5728\u540c\u6b65\u5f55\u97f3\u5361\u6587\u4ef6\u2026\u2026"
        // Every start reuses NOTIF_ID, so it replaces the existing notification instead of adding
        // another, and setOnlyAlertOnce keeps those updates silent.
        startForeground(NOTIF_ID, buildNotification(text))
        // If the process is killed, the system does not recreate the service just to deliver a
        // null intent.
        return START_NOT_STICKY
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java)!!
        // The channel is created only when it is absent, so later service creations leave the
        // existing channel's settings as they are.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "\u5f55\u97f3\u5361\u540c\u6b65\u8fdb\u5ea6", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    private fun buildNotification(text: String): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("\u667a\u5e97\u5f55\u97f3\u5361")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "zhidian_a1_sync"
        private const val NOTIF_ID = 1001
        private const val EXTRA_TEXT = "text"

        fun start(context: Context, text: String) {
            val intent = Intent(context, SyncForegroundService::class.java)
                .putExtra(EXTRA_TEXT, text)
            // Any Throwable from starting is swallowed, so start and update never throw to the
            // caller.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
                else context.startService(intent)
            } catch (_: Throwable) {
            }
        }

        /**
         * An update is just another start, and the running service gets a new onStartCommand with
         * the new text.
         */
        fun update(context: Context, text: String) = start(context, text)

        fun stop(context: Context) {
            try {
                context.stopService(Intent(context, SyncForegroundService::class.java))
            } catch (_: Throwable) {
            }
        }
    }
}
