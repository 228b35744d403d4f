/*
 * The private constructor leaves the companion factories as the only way to build one; only the
 * semaphore case keeps a cause, the wrapped SemaphoreError.
 */
package com.fendadex.core

/**
 * An error that FendaDex reports to its callers; the message tells the case.
 */
class FendaDexError private constructor(message: String, cause: Throwable? = null) : Exception(message, cause) {
    companion object {
        fun semaphore(error: SemaphoreError) = FendaDexError("Semaphore: ${error.message}", error)
        fun cancelled() = FendaDexError("cancelled")
        fun eulaNotAccepted() = FendaDexError("EULA not accepted")
        fun libraryNotLoaded() = FendaDexError("Libpeer library not loaded")
    }
}
