/*
 * Endpoint names each semaphore path. url joins the environment's base URL, that path and a query
 * of nine name=value pairs. The names go in as they stand, and each value is encoded in UTF-8.
 */
package com.fendadex.infrastructure

import com.fendadex.data.AuthKeys
import com.fendadex.data.Environment
import com.fendadex.data.SemaphoreDebugInfo

import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

internal enum class Endpoint(val path: String) {
    permit("/permit"),
}

/**
 * The endpoint's URL in the environment, with the api key, the device uuid and the debug info as
 * query parameters.
 */
@Throws(MalformedURLException::class)
internal fun url(
    environment: Environment,
    endpoint: Endpoint,
    auth: AuthKeys,
    uuid: UUID,
    info: SemaphoreDebugInfo,
): URL {
    // URLEncoder uses form encoding, so a space becomes + and an & or = inside a value becomes %26
    // or %3D, which keeps the pairs apart.
    val query = listOf(
        "key" to auth.key,
        "uuid" to uuid.toString(),
        "peerVersion" to info.peer.version,
        "platform" to info.peer.platform,
        "sdkVersion" to info.pkg.sdkVersion,
        "pkgVersion" to info.pkg.pkgVersion,
        "runtime" to info.pkg.runtime,
        "bridge" to info.pkg.bridge,
        "launchType" to info.launchType.value,
    ).joinToString("&") { (name, value) -> "$name=${URLEncoder.encode(value, "UTF-8")}" }
    return URL("${environment.semaphoreUrl}${endpoint.path}?$query")
}
