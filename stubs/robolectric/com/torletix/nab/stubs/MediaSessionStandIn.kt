// Stand-in for Android's media session service, which Robolectric leaves out: custom shadows, listed in
// robolectric.properties, that route as that service does. Controllers' transport controls and media
// buttons reach the session's callback stub, and the session's metadata reaches its controllers; the
// session and the player do the work.
package com.torletix.nab.stubs

import android.content.Intent
import android.media.MediaMetadata
import android.media.session.ISessionCallback
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.view.KeyEvent
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Filter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers

private val sessions = HashMap<MediaSession.Token, MediaSession>()
private val controllers = ArrayList<MediaController>()

private fun send(token: MediaSession.Token, command: ISessionCallback.(String, Int, Int) -> Unit) =
    ReflectionHelpers.getField<ISessionCallback>(sessions.getValue(token), "mCbStub")
        .command(RuntimeEnvironment.getApplication().packageName, Process.myPid(), Process.myUid())

@Implements(MediaSession::class)
class ShadowRoutedMediaSession : ShadowMediaSession() {
    @RealObject
    private lateinit var session: MediaSession

    @Filter
    fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        sessions[session.sessionToken] = session
    }

    @Filter
    fun setMetadata(metadata: MediaMetadata?) = controllers.filter { it.sessionToken == session.sessionToken }
        .forEach { Shadow.extract<ShadowMediaController>(it).executeOnMetadataChanged(metadata) }
}

@Implements(MediaController::class)
class ShadowRoutedMediaController : ShadowMediaController() {
    @RealObject
    private lateinit var controller: MediaController

    @Filter
    override fun registerCallback(callback: MediaController.Callback, handler: Handler?) {
        controllers += controller
        super.registerCallback(callback, handler)
    }

    /**
     * This returns true for any key event, whereas Android's MediaController returns false for a
     * key that is not a media key.
     */
    @Implementation
    fun dispatchMediaButtonEvent(keyEvent: KeyEvent): Boolean {
        val intent = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent)
        send(controller.sessionToken) { pkg, pid, uid -> onMediaButton(pkg, pid, uid, intent, 0, null) }
        return true
    }
}

@Implements(MediaController.TransportControls::class)
class ShadowRoutedTransportControls {
    @RealObject
    private lateinit var controls: MediaController.TransportControls

    private fun send(command: ISessionCallback.(String, Int, Int) -> Unit) =
        send(ReflectionHelpers.getField<MediaController>(controls, "this$0").sessionToken, command)

    @Implementation fun play() = send { pkg, pid, uid -> onPlay(pkg, pid, uid) }
    @Implementation fun pause() = send { pkg, pid, uid -> onPause(pkg, pid, uid) }
    @Implementation fun stop() = send { pkg, pid, uid -> onStop(pkg, pid, uid) }
    @Implementation fun skipToNext() = send { pkg, pid, uid -> onNext(pkg, pid, uid) }
    @Implementation fun skipToPrevious() = send { pkg, pid, uid -> onPrevious(pkg, pid, uid) }
    @Implementation fun rewind() = send { pkg, pid, uid -> onRewind(pkg, pid, uid) }
    @Implementation fun fastForward() = send { pkg, pid, uid -> onFastForward(pkg, pid, uid) }
    @Implementation fun seekTo(pos: Long) = send { pkg, pid, uid -> onSeekTo(pkg, pid, uid, pos) }

    @Implementation
    fun playFromMediaId(mediaId: String, extras: Bundle?) =
        send { pkg, pid, uid -> onPlayFromMediaId(pkg, pid, uid, mediaId, extras) }
}
