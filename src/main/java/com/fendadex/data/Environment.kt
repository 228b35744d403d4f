/*
 * The factories differ only in the base URL; url() puts the endpoint path straight after it, so
 * the URL is given without a trailing slash.
 */
package com.fendadex.data

/**
 * The semaphore that an SDK instance asks for its permit, by base URL.
 */
data class Environment(
    val semaphoreUrl: String,
) {
    companion object {
        @JvmStatic
        fun production() = Environment("https://semaphore.fendadex.com")

        @JvmStatic
        fun staging() = Environment("https://semaphore.staging.fendadex.com")

        @JvmStatic
        fun custom(semaphoreUrl: String) = Environment(semaphoreUrl)
    }
}
