// Stand-in for the Flutter engine's io.flutter.app classes, which no registry here serves: only the
// members this app calls. The engine itself is not rebuilt; flutterView carries the method channels.
package io.flutter.app

import android.app.Activity
import android.app.Application
import io.flutter.view.FlutterView

open class FlutterApplication : Application()

open class FlutterActivity : Activity() {
    /**
     * Exists from construction, while the engine's view appears only in onCreate.
     */
    val flutterView = FlutterView()
}
