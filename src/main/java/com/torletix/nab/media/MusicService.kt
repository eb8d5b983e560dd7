/*
 * Plays a playlist of audio items as a media browser service behind a MediaSessionCompat. A
 * playlist arrives as a JSON array in the extras of playFromMediaId and is turned into metadata
 * through ITEM_FIELDS, and one MediaPlayer plays each item's source. Controller commands reach
 * MediaSessionCallback, which calls play and publishState. play resets the player and prepares it
 * asynchronously, and the prepared listener then adds the duration to the metadata and starts
 * playback. The callback and the player listeners share index, prepared and state, and
 * publishState works out the allowed actions again from index and the playlist size each time it
 * runs.
 */
package com.torletix.nab.media

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.MediaMetadataCompat.*
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.PlaybackStateCompat.*
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import com.torletix.nab.utils.PreferencesHelper
import org.json.JSONArray

private const val TAG = "MusicService"
/**
 * Step in milliseconds for rewind and fast forward: at 30000 ms, fast forward asks for 40000 and
 * rewind for 20000, and onSeekTo clamps either to 0..duration.
 */
private const val SKIP_MS = 10_000

/**
 * Each metadata key that is published, with the playlist item's field that it comes from.
 */
private val ITEM_FIELDS = mapOf(
    METADATA_KEY_MEDIA_ID to "id", METADATA_KEY_DISPLAY_TITLE to "title",
    METADATA_KEY_DISPLAY_SUBTITLE to "subtitle", METADATA_KEY_ARTIST to "note",
    METADATA_KEY_DISPLAY_ICON_URI to "imageUrl", METADATA_KEY_ALBUM_ART_URI to "imageUrl",
    METADATA_KEY_MEDIA_URI to "source", METADATA_KEY_GENRE to "genre"
)

/**
 * Plays the playlist that Flutter sends with MediaPlayer, behind the media session that
 * MediaSessionConnection connects to.
 */
class MusicService : MediaBrowserServiceCompat() {
    // Set in onCreate; play and publishState both use it, so neither may run before onCreate.
    private lateinit var mediaSession: MediaSessionCompat
    private val player = MediaPlayer()
    private var playlist = emptyList<MediaMetadataCompat>()
    // -1 until playFromMediaId picks an item; the player listeners use it as the position in
    // playlist.
    private var index = -1
    // True only from the prepared listener until the next play or stop; it gates pause and
    // seeking, and whether publishState may read the player's position.
    private var prepared = false
    // The last state published, which publishState reuses when it is called without an argument.
    private var state = STATE_NONE

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSessionCompat(this, TAG).apply {
            setCallback(MediaSessionCallback())
            isActive = true
        }
        // Browsers that connect through onGetRoot get this token; MediaBrowserServiceCompat
        // accepts the token only once.
        sessionToken = mediaSession.sessionToken
        player.setOnPreparedListener {
            prepared = true
            val duration = it.duration.toLong()
            // Copies the current item and adds the real duration, so index must still point at the
            // item being prepared.
            mediaSession.setMetadata(MediaMetadataCompat.Builder(playlist[index]).putLong(METADATA_KEY_DURATION, duration).build())
            it.start()
            publishState(STATE_PLAYING)
        }
        // Publishes the unchanged state again so that the reported position becomes the one just
        // seeked to.
        player.setOnSeekCompleteListener { publishState() }
        player.setOnCompletionListener {
            // After the last item the state becomes STOPPED, and prepared stays true.
            if (index + 1 < playlist.size) play(index + 1) else publishState(STATE_STOPPED)
        }
    }

    // Media-button intents, such as the sleep timer's STOP, arrive here from MediaButtonReceiver.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // handleIntent turns the key event into a call on the session callback, so a STOP key
        // reaches onStop.
        MediaButtonReceiver.handleIntent(mediaSession, intent)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?) = BrowserRoot(TAG, null)

    // Nothing browses the service: the playlist comes with each playFromMediaId.
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) =
        result.sendResult(mutableListOf())

    private fun play(i: Int) {
        // An index out of range does nothing at all: -1 from an unknown mediaId, or a skip past
        // either end.
        val item = playlist.getOrNull(i) ?: return
        index = i
        prepared = false
        // MediaPlayer accepts setDataSource only after a reset to its idle state.
        player.reset()
        player.setDataSource(item.getString(METADATA_KEY_MEDIA_URI))
        player.prepareAsync()
        // Publishes the item without a duration for now; the prepared listener adds it.
        mediaSession.setMetadata(item)
        publishState(STATE_BUFFERING)
    }

    private fun publishState(newState: Int = state) {
        state = newState
        var actions = ACTION_PLAY_PAUSE or ACTION_STOP or ACTION_SEEK_TO or ACTION_REWIND or ACTION_FAST_FORWARD or
                ACTION_PLAY_FROM_MEDIA_ID or if (state == STATE_PLAYING) ACTION_PAUSE else ACTION_PLAY
        // Example: at index 0 of two items, only SKIP_TO_NEXT is added.
        if (index + 1 < playlist.size) actions = actions or ACTION_SKIP_TO_NEXT
        if (index > 0) actions = actions or ACTION_SKIP_TO_PREVIOUS
        // While buffering or stopped the position is reported as 0.
        val position = if (prepared) player.currentPosition.toLong() else 0L
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder().setActions(actions).setState(state, position, 1f).build()
        )
    }

    private inner class MediaSessionCallback : MediaSessionCompat.Callback() {
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            val data = extras?.getString("data")
            // The raw data is saved before it is parsed, so a value that fails to parse is still
            // stored.
            PreferencesHelper.saveMusicData(this@MusicService, data)
            val items = JSONArray(data)
            playlist = List(items.length()) { i ->
                val item = items.getJSONObject(i)
                MediaMetadataCompat.Builder().apply {
                    // optString gives an empty string for a missing field, so item "b" with no
                    // subtitle publishes an empty subtitle.
                    ITEM_FIELDS.forEach { (key, field) -> putString(key, item.optString(field)) }
                }.build()
            }
            // Picks the first item whose id matches; with no match this is -1, which play ignores.
            play(playlist.indexOfFirst { it.getString(METADATA_KEY_MEDIA_ID) == mediaId })
        }

        // Once stopped, the player must be prepared again before it plays.
        override fun onPlay() {
            // After a stop, or before anything is prepared, playback prepares the current item
            // again.
            if (!prepared) return play(index)
            player.start()
            publishState(STATE_PLAYING)
        }

        override fun onPause() {
            if (!prepared) return
            player.pause()
            publishState(STATE_PAUSED)
        }

        override fun onStop() {
            // index is kept, so a later onPlay prepares the same item again.
            player.stop()
            prepared = false
            publishState(STATE_STOPPED)
        }

        override fun onSeekTo(pos: Long) {
            // Example: a target of -6000 becomes 0. The seek-complete listener publishes the new
            // position.
            if (prepared) player.seekTo(pos.toInt().coerceIn(0, player.duration))
        }

        override fun onSkipToNext() = play(index + 1)

        override fun onSkipToPrevious() = play(index - 1)

        /**
         * The position is read here without checking prepared; onSeekTo then does nothing unless
         * the player is prepared.
         */
        override fun onRewind() = onSeekTo(player.currentPosition - SKIP_MS.toLong())

        override fun onFastForward() = onSeekTo(player.currentPosition + SKIP_MS.toLong())
    }
}
