/*
 * Callers switch the fallback on with enable and off with disable.
 */
package com.fendadex.background

/**
 * Keeps Libpeer running when no foreground service can be used.
 */
interface BackgroundProcessing {
    fun enable()
    fun disable()
}
