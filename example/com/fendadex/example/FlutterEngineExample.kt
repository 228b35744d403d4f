/*
 * Each pass of the loop reads one call, sends it to the plugin, blocks until the reply or a
 * timeout, and then mirrors on the Android side what the SDK did. A requested service start is run
 * through a ServiceController, a stop request destroys that controller, and Libpeer's new log
 * lines are printed. The messenger, the controller and the count of printed log lines persist
 * across passes, so later calls see the service an earlier call started.
 */
package com.fendadex.example

import android.Manifest
import android.app.Notification
import com.fendadex.RustyKt
import com.fendadex.fendadex_plugin.FendadexPlugin
import com.fendadex.foreground.LibpeerService
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import java.io.StringReader
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Plays the Flutter engine's part for FendadexPlugin, with Robolectric as the Android host: attaches
 * the plugin, then delivers the calls of -Dcalls on channel fendadex_plugin, in order, each a method
 * name with a JSON object of arguments where it takes any, and prints each reply. It grants the
 * manifest's permissions unless -Dgrant=false, and runs the LibpeerService the SDK asks for.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterEngineExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("grant") != "false") {
            shadowOf(app).grantPermissions(Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)
        }
        val messenger = BinaryMessenger()
        // Attaching must come before any send: the messenger answers not implemented on a channel
        // with no handler.
        FendadexPlugin().onAttachedToEngine(FlutterPluginBinding(app, messenger))
        var service: ServiceController<LibpeerService>? = null
        var libpeerLines = 0

        // Lenient mode lets the calls be a bare run of top-level values with unquoted names, such
        // as start followed by initialize and its object.
        val calls = JsonReader(StringReader(System.getProperty("calls", ""))).apply { isLenient = true }
        while (calls.peek() != JsonToken.END_DOCUMENT) {
            val method = calls.nextString()
            // Only an object right after the name is read as arguments, which leaves the reader at
            // the next name; Gson gives the object's numbers as Double.
            val arguments = if (calls.peek() == JsonToken.BEGIN_OBJECT) Gson().fromJson<Map<String, Any?>>(calls, Map::class.java) else null
            val reply = LinkedBlockingQueue<String>()
            messenger.send("fendadex_plugin", MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) { reply += "success: $result" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply += "error: $errorCode: $errorMessage" }
                override fun notImplemented() { reply += "not implemented" }
            })
            // The reply may come later from another thread, so this blocking poll is what keeps
            // the output in call order.
            println("$method ${arguments ?: ""} -> ${reply.poll(120, TimeUnit.SECONDS) ?: "no reply"}")

            shadowOf(app).nextStartedService?.let {
                service = Robolectric.buildService(LibpeerService::class.java, it).create().startCommand(0, 1)
                val notification = shadowOf(service!!.get()).lastForegroundNotification.extras
                println("  LibpeerService in the foreground: ${notification.getCharSequence(Notification.EXTRA_TITLE)}: ${notification.getCharSequence(Notification.EXTRA_TEXT)}")
            }
            if (shadowOf(app).nextStoppedService != null) service?.destroy().also { service = null }
            // ShadowLog keeps every line for the tag, so the count skips the lines already
            // printed.
            ShadowLog.getLogsForTag(RustyKt.TAG).drop(libpeerLines).forEach { println("  Libpeer ${it.msg}"); libpeerLines++ }
        }
    }
}
