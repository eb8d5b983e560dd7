/*
 * Flutter application class that installs MultiDex support as soon as its base context is
 * attached.
 */
package com.torletix.nab

import android.content.Context
import androidx.multidex.MultiDex
import io.flutter.app.FlutterApplication

class App : FlutterApplication() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
