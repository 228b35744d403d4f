/*
 * Runs Libpeer inside an Android foreground service. Each start command builds a notification from
 * intent extras, then from the service's manifest meta-data, then from built-in defaults. It
 * promotes the service to the foreground with that notification and only then starts Libpeer.
 * createIntent writes the extra keys that onStartCommand reads back. If promotion fails, a
 * broadcast goes out within the package and the service stops; otherwise Libpeer runs until the
 * service is destroyed or the system signals a timeout, and either one stops it.
 */
package com.fendadex.foreground

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.graphics.drawable.IconCompat

import com.fendadex.FendaDex
import com.fendadex.RustyKt
import com.fendadex.data.LibpeerServiceNotificationParams

internal class LibpeerService : Service() {
    /**
     * One instance per service object, created with it and stopped in onDestroy or onTimeout.
     */
    private val libPeer = RustyKt()
    /**
     * Read on first use from this service's manifest meta-data; metaData is null when the service
     * declares none, hence the safe calls below.
     */
    private val metadata by lazy {
        packageManager.getServiceInfo(ComponentName(this@LibpeerService, LibpeerService::class.java), PackageManager.GET_META_DATA).metaData
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        logDebug("LibpeerService created")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Failures are logged, not rethrown, so an Exception from stop does not escape onDestroy.
        try {
            libPeer.stop()
            logInfo("LibpeerService destroyed and stopped Libpeer")
        } catch (e: Exception) {
            logError("Error stopping Libpeer", e)
        }
    }

    /**
     * The system calls this when the foreground service has used up its allowed running time;
     * Libpeer is stopped and this start is released.
     */
    override fun onTimeout(startId: Int) {
        super.onTimeout(startId)
        logDebug("LibpeerService timeout for startId: $startId")
        try {
            libPeer.stop()
            logInfo("LibpeerService timeout and stopped Libpeer")
            stopSelf(startId)
        } catch (e: Exception) {
            logError("Error stopping Libpeer on timeout", e)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logDebug("LibpeerService started")

        // Intent extras take precedence over manifest metadata; -1 marks an absent id. Color,
        // priority and visibility may rightly be -1, so only a missing or null value is absent.
        val channelId = metadata?.getString("com.fendadex.foreground.notification.channelId")
            ?: DEFAULT_NOTIFICATION_CHANNEL_ID
        val channelName = metadata?.getString("com.fendadex.foreground.notification.channelName")
            ?: DEFAULT_NOTIFICATION_CHANNEL_NAME
        // With no id in meta-data, getInt returns -1, takeIf turns that into null, and 4201 is
        // used.
        val notificationId = metadata
            ?.getInt("com.fendadex.foreground.notification.id", -1)
            ?.takeIf { it != -1 } ?: DEFAULT_NOTIFICATION_ID
        // After a sticky restart the intent can be null, so title and text fall through to
        // meta-data and then to the fixed defaults.
        val title = intent?.getStringExtra(EXTRA_TITLE)
            ?: metadata?.getString("com.fendadex.foreground.notification.title")
            ?: DEFAULT_NOTIFICATION_TITLE
        val text = intent?.getStringExtra(EXTRA_TEXT)
            ?: metadata?.getString("com.fendadex.foreground.notification.text")
            ?: DEFAULT_NOTIFICATION_TEXT
        // An extra of -1 counts as unset, so meta-data is tried next; with neither, the small icon
        // falls back to the platform play drawable.
        val smallIconResId = (
            intent?.getIntExtra(EXTRA_SMALL_ICON, -1)?.takeIf { it != -1 }
                ?: metadata?.getInt("com.fendadex.foreground.notification.smallIcon", -1)?.takeIf { it != -1 }
            )
        val smallIcon = IconCompat.createWithResource(this, smallIconResId ?: DEFAULT_NOTIFICATION_SMALL_ICON)
        val largeIconResId = (
            intent?.getIntExtra(EXTRA_LARGE_ICON, -1)?.takeIf { it != -1 }
                ?: metadata?.getInt("com.fendadex.foreground.notification.largeIcon", -1)?.takeIf { it != -1 }
            )
        // Unlike the small icon, the large icon has no default and is left off when unset.
        val largeIcon = largeIconResId?.let { IconCompat.createWithResource(this, it) }
        val category = intent?.getStringExtra(EXTRA_CATEGORY) ?: metadata?.getString("com.fendadex.foreground.notification.category")
        // The safe cast drops a value stored under another type, so such an extra or meta-data
        // entry is treated as missing.
        val color = (
            intent?.extras?.get(EXTRA_COLOR) as? Int
                ?: metadata?.get("com.fendadex.foreground.notification.color") as? Int
            )
        val priority = (
            intent?.extras?.get(EXTRA_PRIORITY) as? Int
                ?: metadata?.get("com.fendadex.foreground.notification.priority") as? Int
            )
        val visibility = (
            intent?.extras?.get(EXTRA_VISIBILITY) as? Int
                ?: metadata?.get("com.fendadex.foreground.notification.visibility") as? Int
            )

        val notification = createNotification(
            channelId = channelId,
            channelName = channelName,
            title = title,
            text = text,
            smallIcon = smallIcon,
            largeIcon = largeIcon,
            category = category,
            color = color,
            priority = priority,
            visibility = visibility,
        )

        // If promotion throws, Libpeer is never started. Interested parts of the same app learn of
        // it through the package-scoped broadcast; the service stops itself, and START_NOT_STICKY
        // keeps the system from recreating it.
        try {
            // The startForeground overload that takes a service type exists only from Q; here the
            // service declares the data-sync type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                @Suppress("DEPRECATION")
                startForeground(notificationId, notification)
            }
        } catch (e: Exception) {
            logInfo("Error starting foreground service")
            val broadcastIntent = Intent(ACTION_PROMOTING_TO_FOREGROUND_FAILED).apply {
                setPackage(packageName)
            }
            sendBroadcast(broadcastIntent)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Reached on every start command that succeeds, including repeated ones while the service
        // is already running.
        libPeer.start()
        logInfo("LibpeerService promoted to foreground and started Libpeer")
        // START_STICKY lets the system recreate the service after killing it, possibly with a null
        // intent, which the null handling above allows for.
        return START_STICKY
    }

    private fun createNotification(
        channelId: String,
        channelName: String,
        title: String,
        text: String,
        smallIcon: IconCompat,
        largeIcon: IconCompat? = null,
        category: String? = null,
        color: Int? = null,
        priority: Int? = null,
        visibility: Int? = null,
    ): Notification {
        // Notification channels exist only from O; creating an existing channel id again on each
        // start leaves the user's settings for that channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(notificationChannel)
        }

        // Below O the builder takes no channel, so priority, if given, is what sets prominence
        // there; each optional setting is applied only when non-null, otherwise the builder
        // default stays.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, channelId)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(smallIcon.toIcon(this))
            .apply { largeIcon?.let { setLargeIcon(it.toIcon(this@LibpeerService)) } }
            .apply { color?.let { setColor(it) } }
            .apply { priority?.let { setPriority(it) } }
            .apply { category?.let { setCategory(it) } }
            .apply { visibility?.let { setVisibility(it) } }
            .build()
    }

    companion object {
        /**
         * Fallbacks used when neither intent extras nor meta-data supply a value.
         */
        private val DEFAULT_NOTIFICATION_CHANNEL_ID = "com.main.foreground.libpeer_service"
        private val DEFAULT_NOTIFICATION_CHANNEL_NAME = "FendaDex"
        private val DEFAULT_NOTIFICATION_TITLE = "FendaDex"
        private val DEFAULT_NOTIFICATION_TEXT = "Libpeer is running"
        private val DEFAULT_NOTIFICATION_ID = 4201
        private val DEFAULT_NOTIFICATION_SMALL_ICON = android.R.drawable.ic_media_play

        /**
         * Action of the broadcast sent when startForeground throws; a receiver in this app filters
         * on it to learn that the start failed.
         */
        const val ACTION_PROMOTING_TO_FOREGROUND_FAILED = "com.main.foreground.ACTION_PROMOTING_TO_FOREGROUND_FAILED"

        /**
         * Compares class names of the services returned by getRunningServices; from O that list
         * holds only the caller's own services, so it reports on this app only.
         */
        fun checkIfRunning(context: Context): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if (LibpeerService::class.java.name == service.service.className) {
                    return true
                }
            }
            return false
        }

        /**
         * With null params the intent carries no extras, and onStartCommand uses meta-data and
         * defaults. Otherwise every field is written, and a value that reads back as null or -1
         * still falls through to meta-data.
         */
        fun createIntent(context: Context,
                         params: LibpeerServiceNotificationParams? = null): Intent {
            val intent = Intent(context, LibpeerService::class.java)
            if (params != null) {
                intent.putExtra(EXTRA_TITLE, params.title)
                intent.putExtra(EXTRA_TEXT, params.text)
                intent.putExtra(EXTRA_SMALL_ICON, params.smallIconResId)
                intent.putExtra(EXTRA_LARGE_ICON, params.largeIconResId)
                intent.putExtra(EXTRA_CATEGORY, params.category)
                intent.putExtra(EXTRA_COLOR, params.color)
                intent.putExtra(EXTRA_PRIORITY, params.priority)
                intent.putExtra(EXTRA_VISIBILITY, params.visibility)
            }
            return intent
        }
        private const val EXTRA_TITLE = "TITLE"
        private const val EXTRA_TEXT = "TEXT"
        private const val EXTRA_SMALL_ICON = "SMALL_ICON"
        private const val EXTRA_LARGE_ICON = "LARGE_ICON"
        private const val EXTRA_CATEGORY = "CATEGORY"
        private const val EXTRA_COLOR = "COLOR"
        private const val EXTRA_PRIORITY = "PRIORITY"
        private const val EXTRA_VISIBILITY = "VISIBILITY"
    }

    /**
     * Each log helper tags its message with the simple class name.
     */
    private fun logDebug(message: String) = FendaDex.logger.debug(LibpeerService::class.simpleName, message)
    private fun logInfo(message: String) = FendaDex.logger.info(LibpeerService::class.simpleName, message)
    private fun logError(message: String, throwable: Throwable) = FendaDex.logger.error(LibpeerService::class.simpleName, message, throwable)
}
