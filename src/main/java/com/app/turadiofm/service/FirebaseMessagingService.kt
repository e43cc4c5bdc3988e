package com.app.turadiofm.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.app.turadiofm.R
import com.google.firebase.messaging.RemoteMessage

/**
 * Id of the channel that showNotification creates and posts to.
 */
private const val CHANNEL_ID = "channel_my_radio"

// 101 is only a number used to identify the notification request you made
const val REQUEST_CODE_POST_NOTIFICATION = 101  // 101 is a custom value

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
    companion object {
        private const val TAG = "FirebaseMessaging"
    }

    /**
     * Only messages with a notification payload are shown, and data-only messages are just logged.
     * While the app is in the background, FCM shows notification messages itself and this method
     * is not called.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "De: ${remoteMessage.from}")
        remoteMessage.notification?.let { notification ->
            Log.d(TAG, "Notification received: ${notification.body}")
            // Show notification
            showNotification(applicationContext, notification.title, notification.body)
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "New token generated from Firebase")
    }

    private fun showNotification(context: Context, title: String?, message: String?) {
        // On Android 8 and later, heads-up display depends on this channel importance rather than
        // setPriority. Recreating the channel on every message only refreshes its name and
        // description.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "MyRadio Channel",
            NotificationManager.IMPORTANCE_HIGH // higher importance to ensure the notification is shown
        )
        channel.description = "Channel for notifications"

        // Register the channel with the NotificationManager
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)


        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_push) // Custom notification icon
            .setContentTitle(title)
            .setContentText(message)
            .setColor(ContextCompat.getColor(context, R.color.purple_700))
            .setAutoCancel(false)  // notification doesn't disappear when the user taps on the notification
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        val notificationManagerCompat = NotificationManagerCompat.from(context)

        // Before sending the notification, check permissions
        // example for Android 13 or later: Notification permissions are necessary to post any notifications.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            // The current time truncated to Int gives each message its own notification instead of
            // replacing the previous one. Two messages in the same millisecond share one.
            notificationManagerCompat.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
        }
    }
}
