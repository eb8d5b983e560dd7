// Stand-in for the Flutter engine's view as the channels' messenger: whoever plays the Dart side sends
// method calls with send and hears what the native side pushes through onPush.
package io.flutter.view

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterView {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    var onPush: (channel: String, call: MethodCall) -> Unit = { _, _ -> }

    /**
     * A channel without a handler throws here, unlike the engine.
     */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) =
        handlers.getValue(channel)!!.onMethodCall(call, result)
}
