package com.torletix.nab

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media.MediaBrowserServiceCompat
import com.torletix.nab.media.MusicService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

const val CHANNEL = "com.torletix.nepaliaudiobook/app_channel"
const val SOURCE_MS = 60_000

/** What the Dart side receives besides a success. */
enum class Reply { NONE, NOT_IMPLEMENTED }

/**
 * Does the host's part, as Android and the Flutter engine would: binds the music service, tells the
 * stand-in audio device that every source lasts SOURCE_MS, launches MainActivity, then plays the
 * Dart side on its channel and keeps what the activity pushes.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()
    val service: MusicService = Robolectric.buildService(MusicService::class.java).create().get()
    val pushes = ArrayList<MethodCall>()
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity

    init {
        // Every source then lasts 60 000 ms with no preparation delay; this must be set before
        // anything is prepared.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(SOURCE_MS, 0) }
        // Binding to MusicService then hands out this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MusicService::class.java),
            service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        )
        // Set before setup so that pushes made while the activity starts are kept.
        controller.get().flutterView.onPush = { _, call -> pushes += call }
        activity = controller.setup().get()
        // Lets the connection and its first callbacks settle before any call.
        idle(0)
    }

    /** Sends a call as the Dart side does, lets the looper run, and gives the reply. */
    fun call(method: String, arguments: Map<String, Any?>? = null): Any? {
        // Stays NONE when the handler answers nothing before the looper idles.
        var reply: Any? = Reply.NONE
        activity.flutterView.send(CHANNEL, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = Reply.NOT_IMPLEMENTED }
        })
        idle(0)
        return reply
    }

    /**
     * Advances the main looper's clock by ms and runs what falls due; 60 000 plays a whole source
     * through.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
