/*
 * Posts two update notifications on one channel: one when a release is found, and one when its
 * download is verified and ready to install. The constructor creates the channel before either
 * notification can be posted. Each notify method first asks canPostNotifications, then builds a
 * PendingIntent that reopens MainActivity. Both methods use the same notification ID and the same
 * request code, so the ready-to-install notice replaces the availability notice and reuses its
 * PendingIntent. A SecurityException while posting is swallowed, so callers get no signal that
 * nothing was shown.
 */
package com.example.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.MainActivity

class UpdateNotificationManager(
    private val context: Context
) {
    /**
     * Runs at construction so the channel exists before any notify call; from Android 8.0 on, a
     * notification posted to a channel that was never created is not shown.
     */
    init {
        ensureNotificationChannel()
    }

    private fun ensureNotificationChannel() {
        // Channels only exist from API 26; on older versions NotificationCompat ignores the
        // channel ID passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The as? cast and let skip channel creation when the service is unavailable instead
            // of throwing.
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            manager?.let {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "HeyBuddy App Updates",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "Notifies when a new verified HeyBuddy release is ready to download and install."
                }
                // Creating a channel whose ID already exists does not reset the user's importance
                // settings, so repeating this on every construction leaves those choices intact.
                it.createNotificationChannel(channel)
            }
        }
    }

    fun notifyUpdateAvailable(manifest: UpdateManifest) {
        if (!canPostNotifications()) return
        try {
            val intent = Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity on top of the
                // task and delivers the intent to onNewIntent instead of stacking a new copy.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // The same request code, an equal intent and FLAG_UPDATE_CURRENT make this the same
            // PendingIntent that notifyDownloadReadyToInstall creates, updated in place rather
            // than duplicated.
            val pendingIntent = PendingIntent.getActivity(
                context,
                NOTIFICATION_ID_UPDATE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("A better HeyBuddy is here! (v${manifest.latestVersion})")
                .setContentText("Update size: ${manifest.formattedSizeMb} · Tap to view What's New & install.")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

            // Uses the same ID as notifyDownloadReadyToInstall, so this replaces any update
            // notification already shown instead of adding a second one.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_UPDATE, notification)
        } catch (e: SecurityException) {
            // Fired if POST_NOTIFICATIONS is not allowed
        }
    }

    fun notifyDownloadReadyToInstall(manifest: UpdateManifest) {
        if (!canPostNotifications()) return
        try {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            val pendingIntent = PendingIntent.getActivity(
                context,
                NOTIFICATION_ID_UPDATE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("HeyBuddy v${manifest.latestVersion} verified & ready")
                .setContentText("SHA-256 checksum & signature verified. Tap to confirm installation.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()

            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID_UPDATE, notification)
        } catch (e: SecurityException) {
        }
    }

    /**
     * Returns false when the user has turned off the app's notifications and also when the check
     * itself throws, so both notify methods return without posting in either case.
     */
    private fun canPostNotifications(): Boolean {
        return try {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        const val CHANNEL_ID = "heybuddy_app_updates"
        private const val NOTIFICATION_ID_UPDATE = 4105
    }
}
