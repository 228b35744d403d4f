// Stand-in for Flutter's BinaryMessenger, which no registry serves: the engine's end of the
// channels. It keeps the handler set on each channel name and delivers a host's call to it.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Runs the handler at once on the sending thread; Flutter delivers Dart's calls on the
        // platform thread.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
