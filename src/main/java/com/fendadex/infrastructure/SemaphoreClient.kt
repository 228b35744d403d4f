package com.fendadex.infrastructure

import com.fendadex.data.ConnectionParams
import com.fendadex.data.SemaphoreDebugInfo

import java.util.UUID

/**
 * Asks the semaphore for a permit to run Libpeer on this device.
 */
interface SemaphoreClient {
    /**
     * The callback hears the connection parameters or the error once; the returned function
     * cancels a request still pending.
     */
    fun permit(
        uuid: UUID,
        debug: SemaphoreDebugInfo,
        callback: (Result<ConnectionParams>) -> Unit,
    ): () -> Unit
}
