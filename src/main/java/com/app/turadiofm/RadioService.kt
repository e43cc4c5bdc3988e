/*
 * Plays the live radio stream from a service. onCreate builds an ExoPlayer with short buffers,
 * prepares the stream without sound and asks for audio focus. Each start command then runs
 * playRadio, which starts the sound and promotes the service to foreground with the
 * NotificationsHelper notification. A bound client reaches the instance through LocalBinder to
 * call pausePlayback or stopForegroundService, while the focus listener mutes, ducks or ends the
 * service as other apps take the audio.
 */
package com.app.turadiofm

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.ServiceCompat

import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player

class RadioService : Service() {
    /**
     * prepareRadio sets this to true once the media item is prepared, so playRadio normally just
     * calls play() rather than preparing again.
     */
    private var isPrepared = false
    private val tag = "RadioService"
    private lateinit var exoPlayer: ExoPlayer
    private val binder = LocalBinder()
    private lateinit var audioManager: AudioManager
    /**
     * Main-looper handler that holds the delayed retry posted by onPlayerError; onDestroy clears
     * it.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Audio focus listener
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                exoPlayer.volume = 1.0f
                // A pause the user chose (playWhenReady false) stays when focus comes back.
                if (exoPlayer.playWhenReady && !exoPlayer.isPlaying) {
                    exoPlayer.play()
                }
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                stopPlayback()
                stopForegroundService()
            }
            // A transient loss mutes instead of pausing, so the live stream keeps loading and
            // AUDIOFOCUS_GAIN can bring it back by restoring volume 1.0; ducking lowers it to 0.2
            // instead.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> exoPlayer.volume = 0.0f
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> exoPlayer.volume = 0.2f
        }
    }

    /**
     * Asks once, from onCreate, for long-term focus on the music stream; a refusal is only logged
     * and playback still goes ahead.
     */
    private fun requestAudioFocus() {
        val result = audioManager.requestAudioFocus(
            audioFocusChangeListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.e(tag, "Failed to gain audio focus")
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        Log.d(tag, "onBind")
        return binder
    }

    private fun stopPlayback() {
        // Only a playing player is stopped; after stopPlayback the focus listener ends the
        // service, and onDestroy then releases the player.
        if (exoPlayer.isPlaying) {
            exoPlayer.stop()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(tag, "onStartCommand")
        playRadio()
        // Every start command, including a repeated one, goes through playRadio, so starting the
        // service again resumes a paused stream.
        return super.onStartCommand(intent, flags, startId)
    }

    private fun playRadio() {
        if (isPrepared) {
            exoPlayer.play()
            startAsForegroundService()
        } else {
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
            isPrepared = true
            startAsForegroundService()
        }
    }

    fun pausePlayback() {
        // playWhenReady, not isPlaying: a tap while the stream buffers must pause it too.
        if (exoPlayer.playWhenReady) {
            exoPlayer.pause()
        }
    }

    private fun prepareRadio() {
        try {
            // Keeps 2 to 10 seconds of audio buffered, and starts playback, or resumes it after a
            // stall, once 1 second is buffered.
            val loadControl: LoadControl = DefaultLoadControl.Builder().setBufferDurationsMs(
                2000,
                10000,
                1000,
                1000
            ).build()
            val newPlayer = ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .build()

            // Configurar el reproductor
            val mediaItem = MediaItem.fromUri("https://stream.zeno.fm/dkjqnuuegjauv")
            // Prepared with playWhenReady false, so the stream loads but stays silent until
            // playRadio calls play().
            newPlayer.apply {
                setMediaItem(mediaItem)
                prepare()
                playWhenReady = false
            }

            isPrepared = true
            exoPlayer = newPlayer
            exoPlayer.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_IDLE -> Log.d(tag, "Player idle")
                        Player.STATE_READY -> Log.d(tag, "Player is ready")
                        Player.STATE_ENDED -> {
                            Log.d(tag, "Playback ended")
                            exoPlayer.seekTo(0)
                        }
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.e(tag, "Playback error: ${error.message}")
                    // After an error the player is idle, and prepare() retries the same media
                    // item 5 s later, so an unreachable stream isn't retried in a tight loop.
                    handler.postDelayed({ exoPlayer.prepare() }, 5000)
                }
            })
        } catch (e: Exception) {
            Log.e(tag, "Error preparing radio", e)
            e.printStackTrace()
        }
    }

    inner class LocalBinder : Binder() {
        fun getService(): RadioService = this@RadioService
    }

    private fun startAsForegroundService() {
        NotificationsHelper.createNotificationChannel(this)
        // Notification id 1 is reused on every start, so repeated calls replace the one
        // notification; the media playback type is passed from Android R up and 0 below it.
        ServiceCompat.startForeground(
            this,
            1,
            NotificationsHelper.buildNotification(this),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            } else {
                0
            }
        )
    }

    fun stopForegroundService() {
        stopSelf()  //stop service
    }

    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        prepareRadio()
        requestAudioFocus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending retries are removed before release so that none calls prepare() on a released
        // player.
        handler.removeCallbacksAndMessages(null)
        exoPlayer.release()
        audioManager.abandonAudioFocus(audioFocusChangeListener)
    }
}
