/*
 * Holds a playback position and total duration, both kept private.
 */
package com.torletix.nab

class MusicDuration(private val currentPosition: Long, private val duration: Long)
