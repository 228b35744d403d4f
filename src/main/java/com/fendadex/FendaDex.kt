package com.fendadex

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process

import com.fendadex.background.BackgroundProcessing
import com.fendadex.background.worker.LibpeerWorkerBackgroundProcessing
import com.fendadex.core.FendaDexError
import com.fendadex.data.AuthKeys
import com.fendadex.data.ConnectionParams
import com.fendadex.data.Environment
import com.fendadex.data.LibpeerServiceNotificationParams
import com.fendadex.data.SemaphoreDebugInfo
import com.fendadex.foreground.LibpeerService
import com.fendadex.infrastructure.DeviceUUIDProvider
import com.fendadex.infrastructure.SemaphoreClient
import com.fendadex.infrastructure.impl.DefaultDeviceUUIDProvider
import com.fendadex.infrastructure.impl.JavaNetSemaphoreClient
import com.fendadex.logger.AndroidLogLogger
import com.fendadex.logger.CompositeLogger
import com.fendadex.logger.DelegateLog
import com.fendadex.logger.DelegateLogger
import com.fendadex.logger.Logger

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Main entry point for the FendaDex.
 *
 * @param auth The authentication keys.
 * @param semaphore Semaphore client used to request a permission to use the SDK and the connection parameters.
 * @param uuidProvider The provider of the unique device identifier.
 * @param useMyOwnService True if the client runs Libpeer within its own service.
 */
public class FendaDex(
    private val context: Context,
    private val auth: AuthKeys,
    private val eulaAccepted: Boolean,
    private val semaphore: SemaphoreClient,
    private val uuidProvider: DeviceUUIDProvider,
    private val useMyOwnService: Boolean = false,
) {
    private var debugInformation: SemaphoreDebugInfo.Package

    /**
     * Cancellation of the pending permission request, if any.
     */
    private var _startCancellation: (() -> Unit)? = null

    /**
     * Reads and writes go through the mutex with runBlocking, so the caller's thread blocks until
     * the lock is free. Mutex is not reentrant, so these accessors must never be used from inside
     * another mutex.withLock block.
     */
    private var startCancellation: (() -> Unit)?
        get() = runBlocking { mutex.withLock { _startCancellation } }
        set(value) = runBlocking { mutex.withLock { _startCancellation = value } }

    data class DebugInfo(
        val forceBackgroundWorker: Boolean,
        val semaphoreEndpoint: String? = null,
        val apiEndpoint: String? = null,
        val nodeEndpoint: String? = null,
    )

    private val debug: DebugInfo? = null

    /**
     * A null instance is treated as the native library not being loaded. Every method that uses
     * libPeer checks for null first.
     */
    private val libPeer: RustyKt? = RustyKt.getInstance(context)

    public constructor(
        context: Context,
        apiKey: String,
        eulaAccepted: Boolean,
        environment: Environment = Environment.production(),
        useMyOwnService: Boolean = false
    ) : this(
        context = context,
        auth = AuthKeys(key = apiKey),
        eulaAccepted = eulaAccepted,
        semaphore = JavaNetSemaphoreClient(
            AuthKeys(key = apiKey),
            environment = environment,
        ),
        uuidProvider = DefaultDeviceUUIDProvider(context = context),
        useMyOwnService = useMyOwnService
    )

    public companion object {
        /**
         * The version of the SDK.
         */
        public const val sdkVersion: String = "1007002"
        // Must be kept in step with sdkVersion above.
        public const val sdkVersionName: String = "1.7.2"

        // Shared by every FendaDex instance. AndroidLogLogger is present from the start, and
        // debugWith only adds further loggers to it.
        @JvmField
        public val logger: CompositeLogger = CompositeLogger(listOf(AndroidLogLogger()))

        @JvmStatic
        public fun create(
            context: Context,
            apiKey: String,
            eulaAccepted: Boolean,
            environment: Environment = Environment.production(),
            useMyOwnService: Boolean = false
        ): FendaDex = FendaDex(
            context,
            apiKey,
            eulaAccepted,
            environment,
            useMyOwnService
        )

        /**
         * Configures debug logging with custom callback functions.
         *
         * This method allows you to provide custom logging implementations for debug, error, info and warning
         * messages. Each callback can be null.
         *
         * @param debug Callback for debug-level messages, or null.
         * @param error Callback for error-level messages, or null.
         * @param info Callback for info-level messages, or null.
         * @param warning Callback for warning-level messages, or null.
         */
        @JvmStatic
        public fun debugWith(
            debug: DelegateLog? = null,
            error: DelegateLog? = null,
            info: DelegateLog? = null,
            warning: DelegateLog? = null
        ) {
            // Null callbacks are passed through to DelegateLogger unchanged.
            debugWith(DelegateLogger(debug, info, warning, error))
        }

        /**
         * Configures the logging system with a custom logger implementation.
         *
         * This method adds a custom Logger implementation to the loggers in use.
         *
         * @param logger The custom Logger implementation to use for logging.
         */
        @JvmStatic
        public fun debugWith(logger: Logger) {
            FendaDex.logger.addLogger(logger)
        }
    }

    /**
     * Mutex to manage thread-safe access to the SDK state.
     */
    private val mutex = Mutex()

    /**
     * The version of the Peer.
     */
    public val peerVersion: String by lazy {
        // Lazy, so the first access decides the value. If libPeer is null, "unknown" is cached for
        // the life of this instance.
        libPeer?.getPeerVersion() ?: run {
            logError("Libpeer is not initialized, cannot get peer version")
            "unknown"
        }
    }

    /**
     * The platform name for the SDK.
     */
    internal val platform: String by lazy {
        libPeer?.getPlatform() ?: run {
            logError("Libpeer is not initialized, cannot get platform")
            "unknown"
        }
    }

    /**
     * The unique device identifier for this SDK instance.
     */
    public val deviceUUID: String by lazy {
        // Cached after first read. The permission request reads uuidProvider.uuid directly rather
        // than this value.
        uuidProvider.uuid.toString()
    }

    /**
     * BroadcastReceiver to listen for foreground service promotion failures.
     */
    private val foregroundServicePromotionFailedReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context?,
                intent: Intent?,
            ) {
                // The action must match the IntentFilter registered in
                // startLibpeerUsingForegroundService. Any other broadcast reaching this receiver
                // is ignored.
                if (intent?.action == LibpeerService.ACTION_PROMOTING_TO_FOREGROUND_FAILED) {
                    logError("Foreground service promotion failed, falling back to background processing")
                    // Falls back without re-running canStartLibpeerService. It enables background
                    // processing and starts Libpeer from the receiver callback.
                    startLibpeerUsingBackgroundService()
                }
            }
        }

    /**
     * The background processing instance for running the SDK in the background.
     */
    private val backgroundProcessing: BackgroundProcessing by lazy {
        // Lazy, so the worker machinery is only built when first enabled or disabled.
        LibpeerWorkerBackgroundProcessing(
            context = context,
            auth = auth,
        )
    }

    /**
     * Initialization state of the SDK.
     */
    private var _isInitialized: Boolean = false

    /**
     * Optional notification parameters for the background service.
     */
    private var _libpeerServiceNotificationParams: LibpeerServiceNotificationParams? = null

    /**
     * Returns true if the SDK is initialized, false otherwise.
     */
    public val isInitialized: Boolean
        get() = runBlocking { mutex.withLock { _isInitialized } }

    /**
     * debugInformation has no initializer, so it must be assigned here before any method reads it.
     */
    init {
        // Capture debugging information
        debugInformation = SemaphoreDebugInfo.Package.default
    }

    /**
     * Determines if the app is in the foreground and can start foreground services without issues.
     * This check helps avoid ForegroundServiceStartNotAllowedException on Android 12+.
     */
    private fun canStartForegroundService(): Boolean {
        // Foreground services have more restrictions on API 31+ (Android 12+)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Before API 31 a foreground service may be started from the background.
            return true // No restrictions before Android 12
        }

        return try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val runningAppProcesses = activityManager.runningAppProcesses

            val currentProcess =
                runningAppProcesses.find { it.pid == Process.myPid() }
            if (currentProcess != null) {
                // VISIBLE counts as foreground too. A visible but unfocused app is still allowed
                // to start the foreground service.
                val isInForeground =
                    currentProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                            currentProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE

                logDebug(
                    "App process importance: ${currentProcess.importance}, " +
                            "isInForeground: $isInForeground",
                )
                isInForeground
            } else {
                // No matching entry for this pid is treated as background.
                logDebug("Could not determine app process state, assuming background")
                false
            }
        } catch (e: Exception) {
            logError(
                "Error checking app state, assuming background. Error: %s",
                e.localizedMessage,
            )
            // Any failure while querying process state reports background. Callers then choose the
            // worker path instead of risking a foreground start.
            false // Default to safe behavior (assume background)
        }
    }

    /**
     * Determines if the LibpeerService can be started by checking all prerequisites.
     * This checks app foreground state, service availability, permissions, and configuration.
     */
    private fun canStartLibpeerService(): Boolean {
        // 1. Check if app is in foreground state
        if (!canStartForegroundService()) {
            logDebug("Cannot start LibpeerService: app not in foreground state")
            return false
        }

        // 2. Check if the LibpeerService is properly declared in the manifest
        try {
            val packageManager = context.packageManager
            val serviceComponentName = ComponentName(context, LibpeerService::class.java)

            val serviceInfo =
                try {
                    // Throws NameNotFoundException when LibpeerService is missing from the merged
                    // manifest.
                    packageManager.getServiceInfo(serviceComponentName, PackageManager.GET_META_DATA)
                } catch (e: PackageManager.NameNotFoundException) {
                    logError("Cannot start LibpeerService: service not declared in manifest")
                    return false
                }

            // 3. Check if service is enabled
            if (!serviceInfo.enabled) {
                logError("Cannot start LibpeerService: service is disabled")
                return false
            }

            // 4. Check required permissions for foreground service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (context.checkSelfPermission(android.Manifest.permission.FOREGROUND_SERVICE) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    logError("Cannot start LibpeerService: FOREGROUND_SERVICE permission not granted")
                    return false
                }
            }

            // 5. Check Android 14+ specific foreground service type permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // Android 14+
                if (context.checkSelfPermission(
                        android.Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC,
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    logError("Cannot start LibpeerService: FOREGROUND_SERVICE_DATA_SYNC permission not granted")
                    return false
                }
            }

            logDebug("LibpeerService validation passed - can be started")
            return true
        } catch (e: Exception) {
            logError("Error checking LibpeerService capability: %s", e.localizedMessage)
            return false
        }
    }

    /**
     * Initializes the SDK and LibPeer instance with the provided connection parameters.
     *
     * @param params The connection parameters for initializing the SDK.
     */
    @Synchronized
    private fun initialize(params: ConnectionParams) {
        // Repeated calls are ignored, so libPeer.init runs at most once while the flag is set.
        if (isInitialized) {
            logInfo("Libpeer already initialized, ignore")
            return
        }

        if (libPeer == null) {
            logError("Libpeer is not initialized, cannot proceed with initialization")
            // Reached only if start()'s own null guard was bypassed. The exception propagates out
            // of the permission callback.
            throw FendaDexError.libraryNotLoaded()
        }
        logInfo("Initializing Libpeer")
        libPeer.init(auth.key, params.uuid.toString())
        logInfo("Libpeer initialized")
        setInitialized(true)
    }

    /**
     * Logs debug messages.
     *
     * @param message The message to log.
     * @param args Optional arguments for message formatting.
     */
    private fun logDebug(
        message: String,
        vararg args: Any?,
    ) {
        // Messages always pass through String.format, even with no arguments. A literal percent
        // sign in a message must be written as %% or formatting fails.
        logger.debug(FendaDex::class.java.simpleName, message.format(*args))
    }

    /**
     * Logs error messages.
     *
     * @param message The message to log.
     * @param args Optional arguments for message formatting.
     */
    private fun logError(
        message: String,
        vararg args: Any?,
    ) {
        logger.error(FendaDex::class.java.simpleName, message.format(*args))
    }

    /**
     * Logs informational messages.
     *
     * @param message The message to log.
     * @param args Optional arguments for message formatting.
     */
    private fun logInfo(
        message: String,
        vararg args: Any?,
    ) {
        logger.info(FendaDex::class.java.simpleName, message.format(*args))
    }

    /**
     * Requests a permission and connection parameters from the semaphore. During the process, it reports
     * information about the peer, the host application and the launch type.
     *
     * Once semaphore responds with connection parameters, the SDK is initialized and the callback is invoked.
     *
     * @param callback The callback to handle the result of the initialization.
     */
    private fun requestPermissionAndInitializeIfNeeded(callback: (Result<Unit>) -> Unit) {
        // Skip initialization if already initialized
        if (isInitialized) {
            logDebug("Libpeer is already initialized, report success")
            callback(Result.success(Unit))
            return
        }

        logInfo("Requesting permission and connection params")
        // Report how Libpeer is going to be launched
        val launchType =
            if (useMyOwnService) {
                SemaphoreDebugInfo.LaunchType.custom
            } else if (canStartForegroundService() && canStartLibpeerService()) {
                SemaphoreDebugInfo.LaunchType.libpeerForegroundService
            } else {
                SemaphoreDebugInfo.LaunchType.libpeerBackgroundWorker
            }
        // The returned handle lets stop() cancel a request that is still pending. The callback
        // clears it once the semaphore answers, whether it succeeded or failed.
        this.startCancellation = semaphore.permit(uuid = uuidProvider.uuid, debug = SemaphoreDebugInfo(peer = SemaphoreDebugInfo.Peer(peerVersion, platform), pkg = debugInformation, launchType = launchType)) { result ->
            startCancellation = null
            result.onFailure {
                logError("Permission request failed: %s", it.localizedMessage)
                callback(Result.failure(it))
            }.onSuccess {
                logInfo("Permission granted")
                // initialize returns early if the flag is already set. Two overlapping start()
                // calls that both reach this point call libPeer.init only once.
                initialize(params = it)
                callback(Result.success(Unit))
            }
        }
    }

    /**
     * Sets the initialization state of the SDK.
     *
     * @param initialized True to set the state as initialized, false otherwise.
     */
    private fun setInitialized(initialized: Boolean) {
        // Blocks until the lock is free. It must not be called while the mutex is already held.
        runBlocking { mutex.withLock {
            _isInitialized = initialized
        } }
    }

    /**
     * Starts the SDK and invokes the optional callbacks with the outcome.
     *
     * @param success The callback to be called upon successful start.
     * @param failure The callback to be called when the start fails.
     */
    public fun start(success: (() -> Unit)?, failure: ((Throwable) -> Unit)? = null) {
        start(
            object : StartHandler {
                override fun onSuccess() {
                    success?.invoke()
                }

                override fun onFailure(error: Throwable) {
                    failure?.invoke(error)
                }
            },
        )
    }

    /**
     * Starts the LibPeer operation using the appropriate service (foreground or background).
     */
    private fun startLibpeer() {
        if (libPeer == null) {
            logError("Libpeer is not initialized, cannot start")
            return
        }

        // No foreground service or worker is started here. The host's own service has to keep the
        // process alive while Libpeer runs.
        if (useMyOwnService) {
            logInfo("The client is using their own service, starting Libpeer without foreground service")
            libPeer.start()
            logInfo("Libpeer started")
            return
        }

        // Check if we can safely start the LibpeerService using foreground mode
        if (canStartLibpeerService()) {
            logInfo("Trying to start Libpeer using foreground service")
            if (!startLibpeerUsingForegroundService()) {
                logInfo("Failed to start Libpeer using foreground service, falling back to background processing")
                startLibpeerUsingBackgroundService()
            }
        } else {
            logInfo("Cannot start LibpeerService (app state, permissions, or service config issue), using background processing")
            startLibpeerUsingBackgroundService()
        }
    }

    /**
     * Starts the LibPeer operation using the background service.
     */
    private fun startLibpeerUsingBackgroundService() {
        if (libPeer == null) {
            logError("Libpeer is not initialized, cannot start using background processing")
            return
        }
        logInfo("Starting Libpeer using background processing")
        // Background processing is enabled before Libpeer starts.
        backgroundProcessing.enable()
        libPeer.start()
        logInfo("Libpeer started")
    }

    /**
     * Attempts to start the LibpeerService in foreground mode.
     * @return true if the service was started successfully, false otherwise.
     */
    private fun startLibpeerUsingForegroundService(): Boolean {
        logInfo("Starting Libpeer using foreground service")
        // A null value means createIntent's defaults are used. Parameters only take effect if set
        // before start() reaches this point.
        val serviceIntent = LibpeerService.createIntent(context, _libpeerServiceNotificationParams)
        return try {
            val serviceName =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }

            // startForegroundService and startService return null when the service cannot be
            // found. That counts as failure so the caller falls back to background processing.
            if (serviceName != null) {
                // Register receiver to listen for promotion failures
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The flag argument exists from API 33. RECEIVER_NOT_EXPORTED keeps other apps
                    // from delivering this action to the receiver.
                    context.registerReceiver(
                        foregroundServicePromotionFailedReceiver,
                        IntentFilter(LibpeerService.ACTION_PROMOTING_TO_FOREGROUND_FAILED),
                        Context.RECEIVER_NOT_EXPORTED,
                    )
                } else {
                    @Suppress("UnspecifiedRegisterReceiverFlag")
                    context.registerReceiver(
                        foregroundServicePromotionFailedReceiver,
                        IntentFilter(LibpeerService.ACTION_PROMOTING_TO_FOREGROUND_FAILED),
                    )
                }
                logInfo("Foreground service started")
                true
            } else {
                logError("Failed to start foreground service - service name is null")
                false
            }
        } catch (e: Exception) {
            // Handle specific foreground service exceptions
            when {
                // Matched by simple name instead of a type check because
                // ForegroundServiceStartNotAllowedException only exists from API 31. This branch
                // is also gated on that level.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    e.javaClass.simpleName == "ForegroundServiceStartNotAllowedException" -> {
                    logError(
                        "ForegroundServiceStartNotAllowedException: Cannot start foreground service from background",
                        e.localizedMessage,
                    )
                }
                e is SecurityException -> {
                    logError(
                        "SecurityException: Permission denied to start foreground service: %s",
                        e.localizedMessage,
                    )
                }
                else -> {
                    logError("Failed to start foreground service: %s", e.localizedMessage)
                }
            }
            false
        }
    }

    /**
     * Entries only reach the semaphore with a later permission request. Once the SDK is
     * initialized, start() sends no further requests.
     */
    public fun injectPackageDebugInfo(key: String, value: String) {
        debugInformation.update(pkgVersion = value.takeIf { key == "pkgVersion" }, runtime = value.takeIf { key == "runtime" })
    }

    /**
     * Configures optional notification parameters for the foreground service.
     *
     * @param params The notification parameters to use for the foreground service.
     */
    public fun setLibpeerServiceNotificationParams(params: LibpeerServiceNotificationParams?) {
        // Not guarded by the mutex. The value is only read when a foreground start is attempted,
        // so setting it afterwards changes nothing for a running service.
        _libpeerServiceNotificationParams = params
    }

    /**
     * The order of the guards matters. EULA and library failures are reported without contacting
     * the semaphore, and the handler gets exactly one callback per call.
     */
    public fun start(handler: StartHandler) {
        // Guard case, check if EULA is agreed, if not do not start the Peer.
        if (!eulaAccepted) {
            handler.onFailure(FendaDexError.eulaNotAccepted())
            return
        }

        // Guard case, check if the binary dependency was loaded properly.
        if (libPeer == null) {
            // The check is repeated in startLibpeer and stop because libPeer is nullable for the
            // whole lifetime of the instance.
            handler.onFailure(FendaDexError.libraryNotLoaded())
            return
        }

        logDebug("start()")
        requestPermissionAndInitializeIfNeeded { result ->
            result.onSuccess {
                // Success is reported whichever path startLibpeer took, including a background
                // fallback. It is also reported when startLibpeer returned early.
                startLibpeer()
                handler.onSuccess()
            }.onFailure {
                logError("Failed to start Libpeer: %s", it.localizedMessage)
                handler.onFailure(it)
            }
        }
    }

    /**
     * Stops the SDK and releases associated resources.
     */
    public fun stop() {
        // Cancel a pending permission request.
        startCancellation?.invoke()
        startCancellation = null
        // Unregister the ACTION_PROMOTING_TO_FOREGROUND_FAILED receiver
        // NOTE: Try to ALWAYS unregister receiver, even if we don't think it was registered.
        logInfo("Stopping foreground service, if running")
        // Unregistering is always attempted. The receiver is only registered after a successful
        // foreground start, and Android throws IllegalArgumentException for a receiver that was
        // never registered.
        try {
            context.unregisterReceiver(foregroundServicePromotionFailedReceiver)
        } catch (e: IllegalArgumentException) {
            // Receiver was not registered, which is fine.
            logInfo("A 'foreground service promotion failed' receiver was not registered: %s", e.localizedMessage)
        } catch (e: Exception) {
            logError(
                "Failed to unregister receiver: %s",
                e.localizedMessage,
            )
        }
        // Stop the foreground service
        try {
            // Called even if the service was never started. The intent carries no notification
            // parameters, since stopService only needs the component.
            context.stopService(LibpeerService.createIntent(context))
        } catch (e: Exception) {
            logError(
                "Failed to stop foreground service: %s",
                e.localizedMessage,
            )
        }
        // Disable background processing if active
        logInfo("Disabling background processing, if enabled")
        try {
            // Touching the lazy property here creates the worker processing instance even if
            // start() never used it.
            backgroundProcessing.disable()
        } catch (e: Exception) {
            logError(
                "Failed to disable background processing: %s",
                e.localizedMessage,
            )
        }
        // Stop LibPeer
        if (libPeer == null) {
            logError("Libpeer is not initialized, cannot stop")
            return
        }
        logInfo("Stopping Libpeer")
        libPeer.stop()
        logInfo("Libpeer stopped")
    }

    /**
     * Interface for handling start lifecycle outcomes.
     */
    public interface StartHandler {
        fun onSuccess()
        fun onFailure(error: Throwable)
    }
}
