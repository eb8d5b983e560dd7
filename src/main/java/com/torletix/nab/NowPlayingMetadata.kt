/*
 * Takes one snapshot of a playback state and optional metadata and copies what a now-playing
 * display needs into plain properties at construction. Text fields use Kotlin's nullable toString,
 * so missing metadata or a missing key becomes the text "null". The icon and image URLs stay null
 * instead.
 */
package com.torletix.nab

import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.torletix.nab.media.extensions.toUri

class NowPlayingMetadata(playbackState: PlaybackStateCompat, nowPlaying: MediaMetadataCompat?) {
    var playerState = playbackState.state
    var title: String = nowPlaying?.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE).toString()
    var subtitle: String = nowPlaying?.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE).toString()
    var note: String = nowPlaying?.getString(MediaMetadataCompat.METADATA_KEY_ARTIST).toString()
    var iconUrl: String? = nowPlaying?.let { it.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI).toUri() }?.toString()
    var imageUrl: String? = nowPlaying?.let { it.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).toUri() }?.toString()
    /**
     * The last toString is not null-safe, so missing metadata yields "null" here.
     */
    var source: String = nowPlaying?.let { it.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).toUri() }.toString()
    var genre: String = nowPlaying?.getString(MediaMetadataCompat.METADATA_KEY_GENRE).toString()
    /**
     * getLong gives 0 for a missing key; the elvis covers missing metadata.
     */
    var duration = nowPlaying?.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) ?: 0
    // While playing, extrapolate the position from the last update using the playback speed
    var currentPosition =
        when (playbackState.state) {
            PlaybackStateCompat.STATE_PLAYING -> {
                // Example: position 10000 ms, last update at 5000 ms, now 7000 ms, speed 1.0 gives
                // 12000; speed 2.0 gives 14000.
                val timeDelta =
                    SystemClock.elapsedRealtime() - playbackState.lastPositionUpdateTime
                (playbackState.position + (timeDelta * playbackState.playbackSpeed)).toLong()
            }
            else -> playbackState.position
        }
    /**
     * True only when that bit is set in the actions bitmask.
     */
    var isSkipToNextEnabled = (playbackState.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0L
    var isSkipToPreviousEnabled = (playbackState.actions and PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0L
}
