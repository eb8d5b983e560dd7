package com.torletix.nab.media.extensions

import android.net.Uri

/**
 * Parses the string as a Uri; null gives Uri.EMPTY.
 */
fun String?.toUri(): Uri = this?.let { Uri.parse(it) } ?: Uri.EMPTY
