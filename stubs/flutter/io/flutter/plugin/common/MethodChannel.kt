// Stand-in for the Flutter engine's method channel: calls and replies pass as objects, as the
// standard codec decodes them, between the native side and the Dart side's player on the FlutterView.
package io.flutter.plugin.common

import io.flutter.view.FlutterView

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}

class MethodChannel(private val messenger: FlutterView, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }

    /**
     * Calls onPush at once; the engine delivers asynchronously.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.onPush(name, MethodCall(method, arguments))
}
