package com.fendadex.data

import java.util.UUID

/**
 * What the semaphore grants: the api and node endpoints for the device with this uuid.
 */
data class ConnectionParams(
    val auth: AuthKeys,
    val api: String?,
    val node: String?,
    val uuid: UUID,
)
