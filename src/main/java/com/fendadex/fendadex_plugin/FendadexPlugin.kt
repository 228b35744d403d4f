/*
 * Connects the Flutter method channel "fendadex_plugin" to one FendaDex SDK instance held by the
 * plugin. Attaching to the engine registers this handler and keeps the binding, and each incoming
 * call is dispatched by its method name. "initialize" must succeed before start, stop,
 * notification params, peer version or device UUID; otherwise those calls answer not_initialized.
 * The version queries and isInitialized work at any time.
 */
package com.fendadex.fendadex_plugin

import com.fendadex.FendaDex
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class FendadexPlugin : FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel: MethodChannel
  /**
   * Set only by a successful initialize and cleared by dispose; while null, every SDK-backed call
   * fails with not_initialized.
   */
  private var sdk: FendaDex? = null

  /**
   * Kept so initialize can pass the application context to the SDK; cleared on detach, after which
   * every call is rejected.
   */
  private var flutterPluginBinding: FlutterPluginBinding? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "fendadex_plugin")
    channel.setMethodCallHandler(this)
    this.flutterPluginBinding = flutterPluginBinding
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    flutterPluginBinding = null
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // Copied into a local so the null check holds for the rest of the call.
    val fpb = flutterPluginBinding

    if (fpb == null) {
      result.error("plugin_error", "No FlutterPluginBinding", null)
      return
    }

    when (call.method) {
      "initialize" -> {
        val apiKey = call.argument<String>("apiKey")
        val eulaAccepted = call.argument<Boolean>("eulaAccepted")
        val environment = maybeEnvironmentFromString(call.argument<String>("environment"))
        // This is the only optional argument, defaulting to false; an unrecognised environment
        // name is still accepted as custom.
        val androidUseMyOwnService = call.argument<Boolean>("androidUseMyOwnService") ?: false
        // A missing required argument is answered as invalid_method.
        if (apiKey == null || eulaAccepted == null || environment == null) {
          result.error("invalid_method", "Can't find method for ${call.method} call with arguments ${call.arguments}", null)
          return
        }
        try {
          val sdk = FendaDex(
            fpb.applicationContext,
            apiKey,
            eulaAccepted,
            environment,
            androidUseMyOwnService,
          )
          this.sdk = sdk
          result.success(null)
        } catch (e: Exception) {
          result.error("initialization_failed", "Failed to initialize FendaDex: $e", e)
        }
      }
      "dispose" -> {
        // Only drops the reference; nothing is called on the SDK first.
        this.sdk = null
        result.success(null)
      }
      "start" -> {
        val sdk = this.sdk
        if (sdk == null) {
          result.error("not_initialized", "FendaDex is not initialized", null)
          return
        }
        // The result is answered later, from whichever callback the SDK invokes, not before this
        // method returns.
        sdk.start(success = {
          result.success(null)
        }, failure = { error: Throwable ->
          result.error("start_failed", "Failed to start FendaDex: $error", error)
        })
      }
      "stop" -> {
        val sdk = this.sdk
        if (sdk == null) {
          result.error("not_initialized", "FendaDex is not initialized", null)
          return
        }
        sdk.stop()
        result.success(null)
      }
      "setAndroidLibpeerServiceNotificationParams" -> {
        val sdk = this.sdk
        if (sdk == null) {
          result.error("not_initialized", "FendaDex is not initialized", null)
          return
        }
        sdk.setLibpeerServiceNotificationParams(maybeLibpeerServiceNotificationParamsFromMap(call.argument("params")))
        result.success(null)
      }
      "getSDKVersion" -> {
        result.success(FendaDex.sdkVersionName)
      }
      "getPluginNativeVersion" -> {
        // Fixed native plugin version, independent of the SDK version above.
        result.success("0.5.0")
      }
      "getPeerVersion" -> {
        val sdk = this.sdk
        if (sdk == null) {
          result.error("not_initialized", "FendaDex is not initialized", null)
          return
        }
        result.success(sdk.peerVersion)
      }
      "getDeviceUUID" -> {
        val sdk = this.sdk
        if (sdk == null) {
          result.error("not_initialized", "FendaDex is not initialized", null)
          return
        }
        result.success(sdk.deviceUUID)
      }
      "isInitialized" -> {
        // False when no SDK exists, otherwise the SDK's own flag.
        result.success(this.sdk?.isInitialized ?: false)
      }
      else -> {
        result.notImplemented()
      }
    }
  }
}
