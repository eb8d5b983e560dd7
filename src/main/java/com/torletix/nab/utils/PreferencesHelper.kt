package com.torletix.nab.utils

import android.content.Context

private const val MUSIC_DATA = "music_data"

/**
 * Keeps the playlist data last played, so that it outlives a restart.
 */
object PreferencesHelper {
    private fun preferences(context: Context) =
        context.getSharedPreferences("nab", Context.MODE_PRIVATE)

    /**
     * Null data removes the stored value.
     */
    fun saveMusicData(context: Context, data: String?) =
        preferences(context).edit().putString(MUSIC_DATA, data).apply()

    /**
     * Null until a playlist has been saved.
     */
    fun retrieveMusicData(context: Context): String? = preferences(context).getString(MUSIC_DATA, null)
}
