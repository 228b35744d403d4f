/*
 * Built only by its factories: network keeps the underlying exception as its cause and copies its
 * message, while denied has neither.
 */
package com.fendadex.core

/**
 * A failed permit request: the semaphore could not be reached or read, or it refused for good.
 */
class SemaphoreError private constructor(message: String, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        fun network(cause: Throwable) = SemaphoreError("network error: ${cause.message}", cause)
        fun denied() = SemaphoreError("permission denied")
    }
}
