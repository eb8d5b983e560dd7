/*
 * Drives MainActivity through the Flutter method channel as the Dart side would, by way of Host,
 * and checks its replies and pushes against the media session that MusicService backs. Each test
 * gets a new Host. Playback is read back through the playbackState call as JSON whose playerState
 * values are PlaybackStateCompat constants: 0 none, 1 stopped, 2 paused, 3 playing, 6 buffering.
 * Time moves only through host.idle, so the shadow player's position and its completion follow the
 * milliseconds idled, measured against SOURCE_MS.
 */
package com.torletix.nab

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import androidx.media.session.MediaButtonReceiver
import io.flutter.plugin.common.MethodCall
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Item "b" has only id, title and source. The string is also compared word for word with what
 * currentPlaylist returns.
 */
const val PLAYLIST = """[{"id":"a","title":"One","subtitle":"S1","note":"N1","imageUrl":"http://h/1.png",
"source":"http://h/1.mp3","genre":"G"},{"id":"b","title":"Two","source":"http://h/2.mp3"}]"""

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test method, so each test starts with a new service and
     * activity.
     */
    private val host = Host()

    private fun play(mediaId: String) = host.call("playFromMediaId", mapOf("data" to PLAYLIST, "mediaId" to mediaId))

    private fun state() = JSONObject(host.call("playbackState") as String)

    /**
     * Comparing one pair makes a failure show the title and the state together.
     */
    private fun assertState(title: String, playerState: Int) = state().let {
        assertEquals(title to playerState, it.getString("title") to it.getInt("playerState"))
    }

    @Test
    fun startsAndAnswersAnUnknownMethodNotImplemented() {
        assertEquals(App::class.java, host.app.javaClass)
        assertEquals(Reply.NOT_IMPLEMENTED, host.call("bogus"))
    }

    @Test
    fun playFromMediaIdPlaysTheItemAndTheSameIdTogglesPause() {
        play("b")
        assertState("Two", 3)
        // Playing the id that is already playing pauses it, and playing it a third time resumes
        // it.
        play("b")
        assertState("Two", 2)
        play("b")
        assertState("Two", 3)
    }

    @Test
    fun currentPlaylistAnswersTheDataLastPlayedAcrossRestarts() {
        assertNull(host.call("currentPlaylist"))
        play("a")
        // A new Host reads the saved preferences, standing for a restart of the app.
        assertEquals(PLAYLIST, Host().call("currentPlaylist"))
    }

    @Test
    fun playbackStateAnswersTheItemsMetadataAndActions() {
        play("a")
        assertEquals("""{"playerState":3,"title":"One","subtitle":"S1","note":"N1","iconUrl":"http://h/1.png",
            "imageUrl":"http://h/1.png","source":"http://h/1.mp3","genre":"G","duration":60000,"currentPosition":0,
            "isSkipToNextEnabled":true,"isSkipToPreviousEnabled":false}""".replace(Regex("\\s"), ""),
            host.call("playbackState"))
    }

    @Test
    fun currentPositionAndSeekToFollowThePlayer() {
        play("a")
        host.idle(5000)
        assertEquals("""{"currentPosition":5000,"duration":60000}""", host.call("currentPosition"))
        // A pos of 30000.9 ends up as 30000.
        host.call("seekTo", mapOf("pos" to 30000.9))
        assertEquals(30000, state().getInt("currentPosition"))
    }

    @Test
    fun transportControlsActOnThePlayer() {
        play("a")
        host.call("nextMusic")
        assertState("Two", 3)
        host.call("prevMusic")
        assertState("One", 3)
        host.call("pauseMusic")
        assertState("One", 2)
        host.call("forwardMusic")
        // prevMusic above prepared "One" again, so the position was 0 and fast forward gives
        // 10000; rewind then gives 10000 - 10000 = 0.
        assertEquals(10000, state().getInt("currentPosition"))
        host.call("rewindMusic")
        assertEquals(0, state().getInt("currentPosition"))
        host.call("playMusic")
        assertState("One", 3)
        host.call("stopMusic")
        assertState("One", 1)
    }

    @Test
    fun pushesReachTheDartSide() {
        host.pushes.clear()
        play("a")
        val pushes = host.pushes.map { it.method to JSONObject(it.arguments as String).getInt("playerState") }
        // Order traced through MusicService: the metadata push comes before any state is published
        // (0), then buffering (6), then the metadata with the duration from the prepared listener
        // (still 6), then playing (3).
        assertEquals(listOf("onMetadataChanged" to 0, "onPlaybackStateChanged" to 6, "onMetadataChanged" to 6,
            "onPlaybackStateChanged" to 3), pushes)
        host.controller.destroy()
        host.pushes.clear()
        // Idling 60000 ms would complete the item, yet a destroyed activity pushes nothing.
        host.idle(60_000)
        assertEquals(emptyList<MethodCall>(), host.pushes)
    }

    @Test
    fun theEndsOfThePlaylistStayAndCompletionPlaysTheNextItem() {
        play("a")
        host.call("prevMusic")
        assertState("One", 3)
        // SOURCE_MS of play completes "One", and completion moves on to "Two".
        host.idle(60_000)
        assertState("Two", 3)
        host.call("nextMusic")
        assertState("Two", 3)
        // When the last item completes, playback stops instead of wrapping around.
        host.idle(60_000)
        assertState("Two", 1)
    }

    @Test
    fun theSleepTimerStopsPlaybackThroughAMediaButton() {
        val alarms = shadowOf(host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // A timer of 0 minutes answers true and schedules no alarm.
        assertEquals(true, host.call("setTimer", mapOf("minutes" to 0)))
        assertNull(alarms.nextScheduledAlarm)
        play("a")
        host.call("setTimer", mapOf("minutes" to 1))
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(60_000.0, (alarm.triggerAtTime - System.currentTimeMillis()).toDouble(), 1000.0)
        // The alarm's intent goes to MediaButtonReceiver, which starts the service; the recorded
        // start intent is then handed to onStartCommand.
        MediaButtonReceiver().onReceive(host.app, shadowOf(alarm.operation).savedIntent)
        host.service.onStartCommand(shadowOf(host.app).allStartedServices.last(), 0, 1)
        host.idle(0)
        assertState("One", 1)
        host.call("setTimer", mapOf("minutes" to 1))
        host.call("clearTimer")
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test
    fun launchInstallOpensTheInstallerThroughTheFileProvider() {
        val apk = File(host.app.filesDir, "update.apk").apply { writeText("apk") }
        host.call("launchInstall", mapOf("filepath" to apk.path))
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.torletix.nab.provider/files/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The mask checks that the read grant is set, whatever other flags there are.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
