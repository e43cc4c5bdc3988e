/*
 * Checks how the app's messaging service handles incoming push messages and new tokens. It builds
 * that service with Robolectric and calls its callbacks directly. The notification manager's
 * shadow records everything posted. Tests grant the post-notifications permission only where
 * needed, which shows that nothing appears without it.
 */
package com.app.turadiofm.service

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.app.turadiofm.R
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class FirebaseMessagingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** Delivers a message as FCM does, to the service that the manifest declares for it. */
    private fun deliver(vararg values: Pair<String, String>) {
        // The service is found through its manifest intent filter rather than by class name.
        // single() fails if no service, or more than one, handles the messaging action.
        val declared = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0
        ).single().serviceInfo.name
        val service = Robolectric.buildService(Class.forName(declared) as Class<FirebaseMessagingService>).create().get()
        // Each pair becomes a string extra in the bundle that RemoteMessage wraps, matching how a
        // delivered message carries its fields.
        service.onMessageReceived(RemoteMessage(Bundle().apply { values.forEach { putString(it.first, it.second) } }))
    }

    /**
     * The gcm.n. keys mark a notification payload with a title and a body; a bundle without them,
     * like the station pair below, carries only data.
     */
    private val notification = arrayOf("gcm.n.e" to "1", "gcm.n.title" to "Hoy", "gcm.n.body" to "En vivo")

    @Test
    fun notificationMessageIsShownWhenPermitted() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        deliver(*notification)
        val shown = notifications.allNotifications.single()
        assertEquals("channel_my_radio", shown.channelId)
        assertEquals("Hoy", shown.extras.getString("android.title"))
        assertEquals("En vivo", shown.extras.getString("android.text"))
        assertEquals(R.drawable.ic_push, shown.smallIcon.resId)
        assertEquals(app.getColor(R.color.purple_700), shown.color)
    }

    @Test
    fun nothingIsShownWithoutPermissionOrForDataOnlyMessages() {
        // This delivery happens before the permission is granted, and the later one is data-only,
        // so a count of zero shows that neither posted anything.
        deliver(*notification)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        deliver("station" to "99.4")
        assertEquals(0, notifications.size())
    }

    @Test
    fun newTokenIsLogged() {
        Robolectric.buildService(FirebaseMessagingService::class.java).create().get().onNewToken("token")
        // Only a log line under the FirebaseMessaging tag is checked; onNewToken shows no other
        // effect here.
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").any { it.msg == "New token generated from Firebase" })
    }
}
