/*
 * Hosts a radio player screen built with Jetpack Compose: a logo, a play/pause button and a row of
 * social link icons. Play starts RadioService with startService, and Pause calls pausePlayback on
 * the service instance that the activity gets by binding to it. The binding is made in onCreate
 * and released in onDestroy, and radioService is non-null only between those connection callbacks.
 * The play/pause icon comes from local UI state that flips on each tap and is never read back from
 * the service. On Android 13 and later, the notification permission is requested at startup.
 */
package com.app.turadiofm

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.app.turadiofm.service.REQUEST_CODE_POST_NOTIFICATION
import com.app.turadiofm.ui.theme.TuRadioTheme

class MainActivity : ComponentActivity() {
    /**
     * Set only by the connection callbacks below: null until the service connects and again after
     * it disconnects, so every use goes through a safe call.
     */
    private var radioService: RadioService? = null

    // Bound without BIND_AUTO_CREATE: connected while RadioService runs, so Pause reaches the
    // player that Play started.
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The safe cast gives null when the binder is not a RadioService.LocalBinder, which
            // leaves radioService null instead of throwing.
            radioService = (service as? RadioService.LocalBinder)?.getService()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            radioService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so on older
        // devices the check and the request are skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_CODE_POST_NOTIFICATION
            )
        }
        // Binding is asynchronous, so radioService may still be null right after this call until
        // onServiceConnected runs.
        bindService(Intent(this, RadioService::class.java), connection, 0)
        setContent {
            TuRadioTheme {
                Box {
                    // Play goes through startService rather than the binding, so the service is
                    // started even when nothing is bound yet; Pause can reach it only through the
                    // bound reference.
                    StreamingUI(
                        onPlay = { startService(Intent(this@MainActivity, RadioService::class.java)) },
                        onPause = { radioService?.pausePlayback() }
                    )
                    // Inside the Box the icons are drawn over the full-screen column and pinned to
                    // its bottom centre.
                    SocialMediaIcons(Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp))
                }
            }
        }
    }

    override fun onDestroy() {
        // Pairs with the bindService call in onCreate, so the connection is released when the
        // activity is destroyed.
        unbindService(connection)
        super.onDestroy()
    }
}

@Composable
fun StreamingUI(onPlay: () -> Unit, onPause: () -> Unit) {
    // rememberSaveable keeps this across recompositions and recreation, such as a rotation, and
    // starts it at false, so the first tap on a new screen calls onPlay.
    var isPlaying by rememberSaveable { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0010B1)) // Fondo azul
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // Logo
        LogoImage()

        Spacer(modifier = Modifier.height(32.dp))

        // Ícono de Play/Pause
        val playPauseIcon = if (isPlaying) R.drawable.pause else R.drawable.play
        val contentDescription = if (isPlaying) "Pause" else "Play"
        Image(
            painter = painterResource(id = playPauseIcon),
            contentDescription = contentDescription,
            modifier = Modifier
                .size(64.dp)
                .clickable {
                    // The branch reads isPlaying before it is toggled. Example: the state is
                    // false, so a tap calls onPlay and then sets the state to true, and the icon
                    // becomes pause.
                    if (isPlaying) {
                        onPause()
                    } else {
                        onPlay()
                    }
                    // The flip happens whatever the callback did, so the icon tracks taps and not
                    // the service's actual state.
                    isPlaying = !isPlaying
                },
            colorFilter = ColorFilter.tint(Color.White)
        )
    }
}

@Composable
fun SocialMediaIcons(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // SpaceEvenly puts equal gaps around the six icons across the full width.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(context = context, R.drawable.instagram, "Instagram", "https://www.instagram.com/exampleradio")
        IconButton(context = context, R.drawable.facebook, "Facebook", "https://www.facebook.com/exampleradio")
        IconButton(context = context, R.drawable.youtube, "YouTube", "https://www.youtube.com/@exampleradio")
        IconButton(context = context, R.drawable.whatsapp, "Whatsapp", "https://wa.me/10000000000")
        IconButton(context = context, R.drawable.tiktok, "TikTok", "https://www.tiktok.com/@exampleradio")
        IconButton(context = context, R.drawable.web, "Sitio Web", "http://radio.example/")
    }
}






@Composable
fun IconButton(context: Context, iconRes: Int, contentDescription: String, url: String) {
    Image(
        painter = painterResource(id = iconRes),
        contentDescription = contentDescription,
        modifier = Modifier
            .size(48.dp)
            .clickable {
                // ACTION_VIEW lets the system choose an app that handles the link's scheme, such
                // as a browser or the matching social app.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an
                // Activity, and the target opens in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
    )
}



@Composable
fun LogoImage() {
    // A null contentDescription marks the logo as decorative, so accessibility services skip it.
    Image(
        painter = painterResource(id = R.drawable.logoapp),
        modifier = Modifier,
        contentDescription = null
    )
}



@Preview(showBackground = true)
@Composable
fun StreamingUIPreview() {
    // The preview passes no-op callbacks, so the screen renders without an activity or a running
    // service.
    TuRadioTheme {
        StreamingUI(
            onPlay = { /* No-op para la vista previa */ },
            onPause = { /* No-op para la vista previa */ }
        )
    }
}
