package com.fendadex.infrastructure

/**
 * The semaphore's answer to `/permit`; delay is in seconds, null when absent.
 */
internal data class PermitResult(
    val connect: Boolean,
    val api: String?,
    val node: String?,
    val delay: Long?,
)
