/*
 * Holds the api key that permit requests and background jobs send.
 */
package com.fendadex.data

data class AuthKeys(
    val key: String,
)
