// Stand-in for the Kotlin binding of the native Libpeer library, which no registry serves. It only
// keeps Libpeer's state (one per process, shared by every instance) and logs each call.
package com.fendadex

import android.content.Context
import android.util.Log

class RustyKt {
    fun getPeerVersion(): String = log("getPeerVersion", VERSION)

    fun getPlatform(): String = log("getPlatform", "android")

    fun init(key: String, uuid: String) = synchronized(RustyKt) {
        RustyKt.key = key
        RustyKt.uuid = uuid
        log("init", "key=$key uuid=$uuid")
    }

    fun start() = synchronized(RustyKt) {
        running = true
        log("start", "running with key=$key uuid=$uuid")
    }

    fun stop() = synchronized(RustyKt) {
        running = false
        log("stop", "stopped")
    }

    private fun <T> log(call: String, result: T): T {
        Log.i(TAG, "$call: $result")
        return result
    }

    companion object {
        const val TAG = "Libpeer"
        private const val VERSION = "0.1.0-stand-in"
        private var key: String? = null
        private var uuid: String? = null
        private var running = false

        fun getInstance(context: Context): RustyKt? = RustyKt()
    }
}
