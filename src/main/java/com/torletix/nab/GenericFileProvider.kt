/*
 * Declares an empty FileProvider subclass that inherits all of FileProvider's content URI sharing
 * behavior.
 */
package com.torletix.nab

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
