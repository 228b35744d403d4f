/*
 * Holds the peer, package and launch mode reported for debugging; the package defaults to one
 * shared, mutable instance.
 */
package com.fendadex.data

import com.fendadex.FendaDex

data class SemaphoreDebugInfo(
    val peer: Peer,
    val pkg: Package = Package.default,
    val launchType: LaunchType,
) {
    data class Peer(
        val version: String,
        val platform: String,
    )

    data class Package(
        var sdkVersion: String,
        var pkgVersion: String = sdkVersion,
        var runtime: String,
        val bridge: String,
    ) {
        companion object {
            /**
             * Every SemaphoreDebugInfo built without a pkg shares this one object, so a call to
             * update on it is seen by all of them.
             */
            val default = Package(
                sdkVersion = FendaDex.sdkVersionName,
                runtime = "native",
                bridge = "jni",
            )
        }

        /**
         * A null argument keeps the current value.
         */
        fun update(pkgVersion: String? = null, runtime: String? = null) {
            pkgVersion?.let { this.pkgVersion = it }
            runtime?.let { this.runtime = it }
        }
    }

    enum class LaunchType(val value: String) {
        libpeerForegroundService("fg"),
        libpeerBackgroundWorker("bg"),
        custom("custom");
    }
}
