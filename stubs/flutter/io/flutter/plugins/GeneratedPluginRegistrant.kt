// Stand-in for the registrant the Flutter tool generates from the Dart side's plugins: there are none
// here, so it registers none.
package io.flutter.plugins

import io.flutter.app.FlutterActivity

object GeneratedPluginRegistrant {
    fun registerWith(activity: FlutterActivity) {}
}
