/*
 * Builds a MediaSessionConnection aimed at MusicService by component name.
 */
package com.torletix.nab.utils

import android.content.ComponentName
import android.content.Context
import com.torletix.nab.MediaSessionConnection
import com.torletix.nab.media.MusicService

object InjectorUtils {
    fun provideMediaSessionConnection(context: Context) =
        MediaSessionConnection(context, ComponentName(context, MusicService::class.java))
}
