/*
 * Builds a media browser that starts connecting during construction; once connected, it makes a
 * controller from the session token and registers a callback that copies each playback-state and
 * metadata change into two LiveData fields. Observers see the placeholders below until the first
 * change arrives.
 */
package com.torletix.nab

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.MutableLiveData

/**
 * Placeholder with STATE_NONE, position 0 and speed 0, used before any update and whenever the
 * session reports a null state.
 */
val EMPTY_PLAYBACK_STATE: PlaybackStateCompat = PlaybackStateCompat.Builder()
    .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
    .build()
/**
 * Placeholder with an empty media ID and zero duration, used in the same cases for metadata.
 */
val NOTHING_PLAYING: MediaMetadataCompat = MediaMetadataCompat.Builder()
    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
    .build()

/**
 * Connects to the music service's media session, mirrors its playback state and metadata as
 * LiveData, and passes commands on through its transport controls.
 */
class MediaSessionConnection(context: Context, serviceComponent: ComponentName) {
    val playbackState = MutableLiveData(EMPTY_PLAYBACK_STATE)
    val nowPlaying = MutableLiveData(NOTHING_PLAYING)
    // Reads the lateinit controller, so using this before onConnected runs throws an
    // uninitialized-property exception.
    val transportControls: MediaControllerCompat.TransportControls
        get() = mediaController.transportControls

    private lateinit var mediaController: MediaControllerCompat
    // The callback reads mediaBrowser.sessionToken, so it relies on onConnected running only after
    // this initializer has finished.
    private val mediaBrowser: MediaBrowserCompat = MediaBrowserCompat(
        context, serviceComponent,
        object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() {
                mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                    registerCallback(MediaControllerCallback())
                }
            }
        }, null
    ).apply { connect() }

    // Inner so it can write the outer LiveData; assigning value rather than posting means these
    // callbacks must arrive on the main thread.
    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            playbackState.value = state ?: EMPTY_PLAYBACK_STATE
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            nowPlaying.value = metadata ?: NOTHING_PLAYING
        }
    }
}
