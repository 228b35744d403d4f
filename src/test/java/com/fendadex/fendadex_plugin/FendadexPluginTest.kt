/*
 * Drives FendadexPlugin as the Flutter engine would, sending method calls through the messenger on
 * channel fendadex_plugin. call reduces each reply to one comparable string: success with its
 * value, the error code alone, or notImplemented. It waits up to 10 seconds for a reply that may
 * come from another thread.
 */
package com.fendadex.fendadex_plugin

import com.fendadex.TestSemaphore
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FendadexPluginTest {
    /**
     * A property initializer, so every test gets its own messenger with the plugin attached before
     * its first call.
     */
    private val messenger = BinaryMessenger().also {
        FendadexPlugin().onAttachedToEngine(FlutterPluginBinding(RuntimeEnvironment.getApplication(), it))
    }

    private fun call(method: String, arguments: Map<String, Any?>? = null): String {
        val reply = LinkedBlockingQueue<String>()
        messenger.send("fendadex_plugin", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply += "success $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply += errorCode }
            override fun notImplemented() { reply += "notImplemented" }
        })
        return reply.poll(10, TimeUnit.SECONDS)
    }

    @Test
    fun initializeThenStart() {
        TestSemaphore(TestSemaphore.GRANTED).use { semaphore ->
            val arguments = mapOf("apiKey" to "key-1", "eulaAccepted" to true, "environment" to semaphore.url)
            assertEquals("success null", call("initialize", arguments))
            assertEquals("success null", call("start"))
            // After the granted start, isInitialized answers success with true.
            assertEquals("success true", call("isInitialized"))
        }
    }

    @Test
    fun callsOutOfTurnOrUnknownAreRefused() {
        assertEquals("not_initialized", call("start"))
        // Without apiKey, initialize is refused with invalid_method.
        assertEquals("invalid_method", call("initialize", mapOf("eulaAccepted" to true, "environment" to "staging")))
        assertEquals("notImplemented", call("unknown"))
    }
}
