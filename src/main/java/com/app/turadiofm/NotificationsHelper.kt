/*
 * Registers the notification channel and builds the notification that RadioService shows while it
 * plays in the foreground. Both methods share one channel id, so the channel has to exist before
 * the notification is posted to it, and RadioService calls them in that order each time it goes
 * foreground.
 */
package com.app.turadiofm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri

import androidx.core.app.NotificationCompat

object NotificationsHelper {
    private const val NOTIFICATION_CHANNEL_ID = "online_radio_channel"

    /**
     * Creating a channel whose id already exists doesn't add a second one, so this can run on
     * every foreground start.
     */
    fun createNotificationChannel(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationChannel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            context.getString(R.string.app_name),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        notificationManager.createNotificationChannel(notificationChannel)
    }

    fun buildNotification(context: Context): Notification {
        val soundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // A tap on the notification opens MainActivity through an immutable PendingIntent with
        // request code 0.
        return NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setContentTitle("Tu Radio 99.4 FM")
            .setContentText("Transmisión en vivo \uD83D\uDE80")
            .setSound(soundUri)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(R.drawable.ic_push)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
            .build()
    }
}
