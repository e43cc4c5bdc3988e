package com.app.turadiofm

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.app.turadiofm.service.REQUEST_CODE_POST_NOTIFICATION
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(REQUEST_CODE_POST_NOTIFICATION, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)

        // The screen as a person sees it, for the README's start command.
        val view = compose.activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
