/*
 * Exercises RadioService, alone and together with MainActivity, under Robolectric. Clicks are made
 * on the real screen, and the service is then driven by hand through a ServiceController. This is
 * needed because a recorded start or bind does not run the service by itself. The service's
 * private player is reached by reflection. Local silent WAV files replace the network stream so
 * that playback can actually reach the playing state. The idleUntil helper advances the main
 * looper's fake clock, and the player's thread follows it.
 */
package com.app.turadiofm

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The URL the service is expected to load; tests compare the player's current media item against
 * it.
 */
private const val STREAM = "https://stream.zeno.fm/dkjqnuuegjauv"

@RunWith(AndroidJUnit4::class)
class RadioServiceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Test
    fun playStartsTheServiceInTheForegroundWithTheStream() {
        ActivityScenario.launch(MainActivity::class.java)
        shadowOf(app).clearStartedServices() // the activity's bind
        compose.onNodeWithContentDescription("Play").performClick()

        // The click only records a start request, so the service is then built with that same
        // intent and its onStartCommand is run by hand (flags 0, startId 1).
        val intent = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, RadioService::class.java), intent.component)
        val service = Robolectric.buildService(RadioService::class.java, intent).create().startCommand(0, 1).get()
        val player = service.player()
        assertEquals(STREAM, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player.playWhenReady)
        // The shadow keeps the last audio focus request, which shows that starting playback asked
        // for full, non-ducking focus on the music stream.
        val focus = shadowOf(audioManager).lastAudioFocusRequest
        assertEquals(AudioManager.STREAM_MUSIC, focus.streamType)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint)

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("online_radio_channel", notification.channelId)
        assertEquals("Tu Radio 99.4 FM", shadowOf(notification).contentTitle)
        // The saved intent behind the notification's content intent shows that tapping the
        // notification brings back MainActivity.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ComponentName(app, MainActivity::class.java), opens.component)
        compose.onNodeWithContentDescription("Pause").assertExists()
    }

    @Test
    fun pauseReachesTheBoundServiceAndPlayResumesTheSamePlayer() {
        val controller = Robolectric.buildService(RadioService::class.java).create()
        val service = controller.get()
        // The stream URL is replaced with a 5-second local file before the start command, so the
        // player can reach isPlaying without the network.
        val player = service.player().apply { setMediaItem(MediaItem.fromUri(wav(seconds = 5))) }
        // This routes the activity's bindService to this service's binder, so the Pause click
        // reaches the same player instance the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RadioService::class.java), service.onBind(null)
        )
        val scenario = ActivityScenario.launch(MainActivity::class.java)

        compose.onNodeWithContentDescription("Play").performClick()
        // The Play click only records a start, so this delivers it; the second start later uses
        // startId 2.
        controller.startCommand(0, 1)
        idleUntil { player.isPlaying }
        // After recreation, the new activity must still show Pause, and its click must still reach
        // the bound player.
        scenario.recreate() // the device is rotated
        compose.onNodeWithContentDescription("Pause").performClick()
        assertFalse(player.playWhenReady)

        compose.onNodeWithContentDescription("Play").performClick()
        controller.startCommand(0, 2)
        idleUntil { player.isPlaying }
    }

    @Test
    fun audioFocusChangesSetTheVolumeAndLossStopsTheService() {
        val controller = Robolectric.buildService(RadioService::class.java).create()
        val service = controller.get()
        val player = service.player().apply { setMediaItem(MediaItem.fromUri(wav(seconds = 5))) }
        controller.startCommand(0, 1)
        idleUntil { player.isPlaying }
        val listener = shadowOf(audioManager).lastAudioFocusRequest.listener

        // Transient loss mutes the player (volume 0), ducking lowers the volume to 0.2, and
        // regaining focus restores 1.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(0f, player.volume)
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(0.2f, player.volume)
        // Pausing before the gain shows that regaining focus only restores the volume and does not
        // resume a player the user paused.
        service.pausePlayback()
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1f, player.volume)
        assertFalse(player.playWhenReady)
        controller.startCommand(0, 2)
        idleUntil { player.isPlaying }

        // Permanent loss leaves the player idle and makes the service call stopSelf.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Destroying the service abandons focus with the same listener it requested focus with,
        // and the player's playback thread then ends within the 5-second join.
        controller.destroy()
        assertSame(listener, shadowOf(audioManager).lastAbandonedAudioFocusListener)
        player.playbackLooper.thread.join(5000)
        assertFalse(player.playbackLooper.thread.isAlive)
    }

    @Test
    fun streamErrorPreparesTheSameItemAgainAndTheEndSeeksToTheStart() {
        val controller = Robolectric.buildService(RadioService::class.java).create()
        val player = controller.get().player()
        val seen = mutableListOf<String>()
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { seen += "error" }
            override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_ENDED) seen += "ended" }
            override fun onPositionDiscontinuity(
                old: Player.PositionInfo, new: Player.PositionInfo, reason: Int
            ) { if (reason == Player.DISCONTINUITY_REASON_SEEK) seen += "seek" }
        })
        // This start uses the real stream URL, not a local file.
        controller.startCommand(0, 1)
        // The stream's host doesn't resolve here, so the player reports an error.
        idleUntil { "error" in seen }
        // After the error the player sits idle, then goes back to buffering with the same URL,
        // which shows that the service prepares the same item again.
        assertEquals(Player.STATE_IDLE, player.playbackState)
        idleUntil { player.playbackState == Player.STATE_BUFFERING }
        assertEquals(STREAM, player.currentMediaItem!!.localConfiguration!!.uri.toString())

        // A zero-second file has only a header, so playback ends at once.
        player.setMediaItem(MediaItem.fromUri(wav(seconds = 0)))
        idleUntil { "ended" in seen }
        // A seek must follow the end: if no seek comes after it, lastIndexOf stays below the index
        // of ended and the wait fails.
        idleUntil { seen.lastIndexOf("seek") > seen.indexOf("ended") }
    }

    /**
     * Reads the private exoPlayer field by reflection, so renaming that field breaks every test
     * here.
     */
    private fun RadioService.player(): ExoPlayer =
        RadioService::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(this) as ExoPlayer

    /** Waits on the main looper's clock, which the player's thread follows, until the condition holds. */
    private fun idleUntil(condition: () -> Boolean) {
        // 2000 passes of 10 ms give up to 20 s of fake clock time. The 2 ms real sleep lets the
        // player's own thread run between steps.
        repeat(2000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        assertTrue("condition never held", condition())
    }

    /** A silent 8 kHz 16-bit mono PCM WAV file, in the stream server's place. */
    private fun wav(seconds: Int): String {
        // There are 8000 samples a second at 2 bytes each, so 5 seconds gives 80,000 data bytes
        // and 0 seconds gives an empty data chunk.
        val data = 8000 * 2 * seconds
        // The 44-byte header is the 12-byte RIFF header, the 24-byte fmt chunk and the 8-byte data
        // header. The RIFF size is 36 + data, the file length minus 8. The byte rate is 16000
        // (8000 × 2), and the block align is 2.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        // The temporary file is removed when the JVM exits, and the returned file URI is what
        // MediaItem.fromUri receives.
        val file = File.createTempFile("stream", ".wav").apply { deleteOnExit() }
        file.writeBytes(header.array() + ByteArray(data))
        return file.toURI().toString()
    }
}
