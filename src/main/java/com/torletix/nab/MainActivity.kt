/*
 * Bridges the Flutter UI and a media session. Method calls that arrive on one platform channel are
 * sent to transport controls, state and position queries, a sleep timer or an APK install intent.
 * Two LiveData observers push the playback state and metadata back to Dart as JSON on the same
 * channel whenever either one changes. The handler and both observers use the
 * mediaSessionConnection assigned in onCreate, and onDestroy detaches the observers. The sleep
 * timer schedules an AlarmManager alarm that fires a media-button stop, and clearTimer cancels it
 * by building a matching PendingIntent.
 */
package com.torletix.nab

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.WindowManager
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.media.session.MediaButtonReceiver
import com.google.gson.Gson
import com.torletix.nab.utils.InjectorUtils
import com.torletix.nab.utils.PreferencesHelper
import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.util.Calendar

private const val TAG = "MainActivity"

class MainActivity : FlutterActivity() {

    /**
     * Assigned in onCreate before the observers are attached, because observeForever can call an
     * observer at once with the current value, and both observers call invokeMethod on this
     * channel.
     */
    private lateinit var platformChannel: MethodChannel
    private lateinit var mediaSessionConnection: MediaSessionConnection
    /**
     * One bundle is reused by every playFromMediaId call, and each call overwrites its "data"
     * entry with the latest playlist.
     */
    private val musicBundle = Bundle()
    /**
     * Replaced by a fresh Calendar on each setTimer call with a positive minute count, so it holds
     * the fire time of the most recent timer.
     */
    private lateinit var alarmCalendar: Calendar

    /**
     * Falls back to EMPTY_PLAYBACK_STATE and NOTHING_PLAYING, then sends onMetadataChanged only
     * when the metadata carries a non-empty media id, so cleared metadata produces no message.
     */
    private val mediaMetadataObserver =
        Observer<MediaMetadataCompat> { metadata ->
            Log.i(TAG, "mediaMetadataObserver")
            val playbackState = mediaSessionConnection.playbackState.value
                ?: EMPTY_PLAYBACK_STATE
            val nowPlaying = metadata?:NOTHING_PLAYING
            Log.i(TAG, "mediaMetadataObserver $nowPlaying")
            if (!nowPlaying.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).isNullOrEmpty()) {
                Log.i(TAG, "NowPlayer observer $playbackState")
                platformChannel.invokeMethod(
                    "onMetadataChanged",
                    Gson().toJson(
                        NowPlayingMetadata(
                            playbackState,
                            nowPlaying
                        )
                    )
                )
            }
        }

    /**
     * Unlike the metadata observer, this sends onPlaybackStateChanged for every state change
     * without filtering, and the metadata in the JSON may be null if nothing has been loaded yet.
     */
    private val playbackStateObserver = Observer<PlaybackStateCompat> { state ->
        Log.i(TAG, "playbackStateObserver state:: $state")
        val metadata = mediaSessionConnection.nowPlaying.value
        Log.i(TAG, "playbackStateObserver metadata:: $metadata")
        val gson = Gson()
        Log.i(
            TAG,
            gson.toJson(
                NowPlayingMetadata(
                    state,
                    metadata
                )
            )
        )
        platformChannel.invokeMethod(
            "onPlaybackStateChanged",
            Gson().toJson(
                NowPlayingMetadata(
                    state,
                    metadata
                )
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GeneratedPluginRegistrant.registerWith(this)
        mediaSessionConnection = InjectorUtils.provideMediaSessionConnection(applicationContext)

        Log.i(TAG, "onCreate")

        // This channel name must match the name the Dart side uses, or no calls reach this
        // handler.
        platformChannel = MethodChannel(flutterView, "com.torletix.nepaliaudiobook/app_channel")
        // Only some branches reply through result; the transport commands, seekTo, launchInstall
        // and clearTimer forward their action without calling result.
        platformChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "currentPlaylist" -> getCurrentPlaylist(result)
                "playFromMediaId" -> playFromMediaId(call, result)
                "setTimer" -> setTimer(call, result)
                "clearTimer" -> clearTimer()
                "playbackState" -> {
                    getNowPlayingState(result)
                }

                "launchInstall" -> {
                    launchInstall(call)
                }
                "currentPosition" -> {
                    getCurrentPosition(result)
                }

                "seekTo" -> {
                    seekTo(call)
                }
                "prevMusic" -> {
                    mediaSessionConnection.transportControls.skipToPrevious()
                }

                "nextMusic" -> {
                    mediaSessionConnection.transportControls.skipToNext()
                }

                "playMusic" -> {
                    mediaSessionConnection.transportControls.play()
                }

                "pauseMusic" -> {
                    mediaSessionConnection.transportControls.pause()
                }

                "stopMusic" -> {
                    mediaSessionConnection.transportControls.stop()
                }

                "rewindMusic" -> {
                    mediaSessionConnection.transportControls.rewind()
                }

                "forwardMusic" -> {
                    mediaSessionConnection.transportControls.fastForward()
                }

                else -> {
                    // Method names not listed above are answered with notImplemented.
                    result.notImplemented()
                }

            }
        }

        // observeForever has no lifecycle owner, so these observers stay attached until onDestroy
        // removes them.
        mediaSessionConnection.nowPlaying.observeForever(mediaMetadataObserver)
        mediaSessionConnection.playbackState.observeForever(playbackStateObserver)

        // statusBarColor exists only from API 21, and the translucent flag is cleared first so the
        // transparent color is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false)
            window.statusBarColor = Color.TRANSPARENT
        }

    }

    override fun onDestroy() {
        mediaSessionConnection.nowPlaying.removeObserver(mediaMetadataObserver)
        mediaSessionConnection.playbackState.removeObserver(playbackStateObserver)
        super.onDestroy()
    }

    /**
     * Sets the bits when on is true and clears them otherwise, then assigns the attributes back so
     * the window applies the change; for example, clearing 0x4 from flags 0x6 leaves 0x2.
     */
    private fun setWindowFlag(bits: Int, on: Boolean) {
        val winParams = window.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        window.attributes = winParams
    }

    /**
     * Replies before it acts. If the requested item is already prepared, a tap toggles play and
     * pause; any other item is started from scratch with the playlist passed along.
     */
    private fun playFromMediaId(call: MethodCall, result: MethodChannel.Result) {
        result.success("Hello, from native code")
        val playlistData = call.argument<String>("data")
        val mediaId = call.argument<String>("mediaId")
        val nowPlaying = mediaSessionConnection.nowPlaying.value
        val transportControls = mediaSessionConnection.transportControls

        // Buffering, playing and paused count as prepared; a null state counts as not prepared.
        val isPrepared = mediaSessionConnection.playbackState.value?.let { playbackState ->
            playbackState.state == PlaybackStateCompat.STATE_BUFFERING ||
                    playbackState.state == PlaybackStateCompat.STATE_PLAYING ||
                    playbackState.state == PlaybackStateCompat.STATE_PAUSED
        } ?: false

        val nowPlayingMediaID =
            nowPlaying?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        when {
            isPrepared && mediaId == nowPlayingMediaID -> {
                mediaSessionConnection.playbackState.value?.let { playbackState ->
                    when {
                        playbackState.state == PlaybackStateCompat.STATE_PLAYING ||
                                playbackState.state == PlaybackStateCompat.STATE_BUFFERING -> transportControls.pause()
                        (playbackState.actions and PlaybackStateCompat.ACTION_PLAY != 0L) ||
                                ((playbackState.actions and PlaybackStateCompat.ACTION_PLAY_PAUSE != 0L) &&
                                        playbackState.state == PlaybackStateCompat.STATE_PAUSED) -> transportControls.play()
                        else -> Log.w(
                            TAG,
                            "Playable item clicked but neither play nor pause are enabled!" +
                                    " (mediaId=$mediaId)"
                        )
                    }
                }
            }

            else -> {
                // The playlist string goes with the request under the "data" key of the shared
                // bundle.
                musicBundle.putString("data", playlistData)
                transportControls.playFromMediaId(mediaId, musicBundle)
            }
        }
    }

    /**
     * Wraps the file in a content URI under the authority "<package>.provider", so the file must
     * lie in a path that provider is set up to share. The read grant lets the receiving installer
     * open the file.
     */
    private fun launchInstall(call: MethodCall) {
        val filepath = call.argument<String>("filepath")
        val file = File(filepath)
        val intent = Intent(Intent.ACTION_VIEW)
        val contentUri = FileProvider.getUriForFile(
            applicationContext,
            "${applicationContext.packageName}.provider",
            file
        )
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    private fun getCurrentPlaylist(result: MethodChannel.Result) {
        result.success(PreferencesHelper.retrieveMusicData(baseContext))
    }

    /**
     * The position arrives as a Double and is truncated toward zero; if the argument is missing,
     * no seek happens.
     */
    private fun seekTo(call: MethodCall) {
        val pos = call.argument<Double>("pos")
        pos?.toLong()?.let { mediaSessionConnection.transportControls.seekTo(it) }
    }

    /**
     * Uses the same JSON shape as the observer messages, so Dart can request the state on demand
     * as well as receive pushes.
     */
    private fun getNowPlayingState(result: MethodChannel.Result) {
        val playbackState = mediaSessionConnection.playbackState.value
            ?: EMPTY_PLAYBACK_STATE
        val metadata = mediaSessionConnection.nowPlaying.value
        result.success(
            Gson().toJson(
                NowPlayingMetadata(
                    playbackState,
                    metadata
                )
            )
        )
    }

    private fun getCurrentPosition(result: MethodChannel.Result) {
        val playbackState = mediaSessionConnection.playbackState.value ?: EMPTY_PLAYBACK_STATE
        val metadata = mediaSessionConnection.nowPlaying.value
        // A null metadata gives a duration of 0, and then any positive position counts as past the
        // end.
        val duration = metadata?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) ?: 0
        // While playing, the position is extrapolated from the last update. For example, position
        // 10000, last update 2000 ms ago and speed 1.0 give 12000; in other states the stored
        // position is used as is.
        var currentPosition = if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
            val timeDelta = SystemClock.elapsedRealtime() - playbackState.lastPositionUpdateTime
            (playbackState.position + timeDelta * playbackState.playbackSpeed).toLong()
        } else {
            playbackState.position
        }
        // A position past the end of the track is reported as 0
        currentPosition = if (currentPosition <= duration) {
            if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
                val timeDelta =
                    SystemClock.elapsedRealtime() - playbackState.lastPositionUpdateTime
                (playbackState.position + timeDelta * playbackState.playbackSpeed).toLong()
            } else {
                playbackState.position
            }
        } else {
            0L
        }
        result.success(Gson().toJson(MusicDuration(currentPosition, duration)))
    }

    /**
     * A missing, zero or negative minute count schedules nothing, but the reply is still true.
     */
    private fun setTimer(call: MethodCall, result: MethodChannel.Result) {
        val timerMinutes = call.argument<Int>("minutes")
        if (timerMinutes != null && timerMinutes > 0) {

            alarmCalendar = Calendar.getInstance()

            // When fired, this PendingIntent gives MediaButtonReceiver a stop media-button event
            // for the session.
            val intent = MediaButtonReceiver.buildMediaButtonPendingIntent(
                this,
                PlaybackStateCompat.ACTION_STOP
            )

            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmCalendar.add(Calendar.MINUTE, timerMinutes)
            // RTC uses wall-clock time and does not wake the device, so a timer set at 22:00 for
            // 30 minutes fires at 22:30 or at the next wake after that.
            alarmManager.set(
                AlarmManager.RTC,
                alarmCalendar.timeInMillis,
                intent
            )
        }
        result.success(true)
    }

    /**
     * Builds a PendingIntent equal to the one setTimer used, so cancel matches and removes that
     * pending alarm; if no alarm is set, this has no effect.
     */
    private fun clearTimer() {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = MediaButtonReceiver.buildMediaButtonPendingIntent(
            this,
            PlaybackStateCompat.ACTION_STOP
        )
        alarmManager.cancel(intent)
    }
}
