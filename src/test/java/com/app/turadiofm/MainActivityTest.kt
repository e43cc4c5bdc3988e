/*
 * Drives MainActivity under Robolectric through a Compose test rule and checks what a person sees
 * and what the activity asks Android to do. Each check reads a Robolectric shadow: the last
 * permission request, the next started activity, or the next started service. The rule launches
 * the activity before each test body runs. So effects of launching, such as the notification
 * permission request and the service bind, are already recorded when a test starts.
 */
package com.app.turadiofm

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.activity.compose.setContent
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.app.turadiofm.service.REQUEST_CODE_POST_NOTIFICATION
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensWithPlayAndSocialIconsAndAsksForNotifications() {
        compose.onNodeWithContentDescription("Play").assertIsDisplayed()
        listOf("Instagram", "Facebook", "YouTube", "Whatsapp", "TikTok", "Sitio Web").forEach {
            compose.onNodeWithContentDescription(it).assertIsDisplayed()
        }
        // Nothing in the test requests a permission, so the last recorded request must come from
        // the activity's own start-up.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(REQUEST_CODE_POST_NOTIFICATION, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)

        // The screen as a person sees it, for the README's start command.
        val view = compose.activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        // The path is relative to the working directory, and outputStream throws if the target
        // directory does not exist.
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun socialIconsOpenTheirLinks() {
        mapOf("Instagram" to "https://www.instagram.com/exampleradio", "Sitio Web" to "http://radio.example/")
            .forEach { (icon, url) ->
                compose.onNodeWithContentDescription(icon).performClick()
                // nextStartedActivity removes the intent it returns, so each loop pass sees only
                // the intent that its own click produced.
                val intent = shadowOf(compose.activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals(url, intent.dataString)
                // Links are opened with FLAG_ACTIVITY_NEW_TASK set among the intent's flags; the
                // bitwise and isolates that one bit.
                assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
            }
    }

    @Test
    fun previewTogglesTheControlWithoutStartingAnything() {
        compose.activity.setContent { StreamingUIPreview() }
        // Clearing here means the null check at the end can only fail if the preview's Play click
        // starts a service.
        shadowOf(compose.activity.application).clearStartedServices() // the activity's bind
        compose.onNodeWithContentDescription("Play").performClick()
        compose.onNodeWithContentDescription("Pause").assertIsDisplayed()
        assertNull(shadowOf(compose.activity.application).nextStartedService)
    }
}
