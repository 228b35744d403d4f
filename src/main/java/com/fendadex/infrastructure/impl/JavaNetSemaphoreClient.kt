/*
 * Obtains connection parameters from the semaphore service's `/permit` endpoint, polling it until
 * the server allows the connection, denies it, or the caller cancels. The public permit runs at
 * most one request job at a time: the first caller launches a coroutine on the IO dispatcher and
 * stores its scope, and later callers append their callbacks to that job's list. The private
 * suspend permit sends the HTTP GET, decodes a PermitResult with Gson and calls itself again after
 * the server's delay. When the job ends, it clears the shared scope and hands the same result to
 * every collected callback.
 */
package com.fendadex.infrastructure.impl

import com.google.gson.Gson
import com.fendadex.FendaDex
import com.fendadex.core.FendaDexError
import com.fendadex.core.SemaphoreError
import com.fendadex.data.AuthKeys
import com.fendadex.data.ConnectionParams
import com.fendadex.data.Environment
import com.fendadex.data.SemaphoreDebugInfo
import com.fendadex.infrastructure.Endpoint
import com.fendadex.infrastructure.PermitResult
import com.fendadex.infrastructure.SemaphoreClient
import com.fendadex.infrastructure.url
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.util.UUID
import java.util.concurrent.CancellationException

internal class JavaNetSemaphoreClient(
        private val auth: AuthKeys,
        private val environment: Environment
) : SemaphoreClient {
    private fun logDebug(s: String) {
        FendaDex.logger.debug("Semaphore", s)
    }

    private fun logError(s: String, e: Throwable? = null) {
        FendaDex.logger.error("Semaphore", s, e)
    }

    /**
     * Scope of the permit job in flight, or null when none runs; the public permit tests it to
     * decide whether to launch a job or join one.
     */
    private var scope: CoroutineScope? = null
    // The callbacks of every caller of the permit job in flight.
    private var callbacks = mutableListOf<(Result<ConnectionParams>) -> Unit>()

    // Clears the shared state unless a newer permit job already holds it.
    @Synchronized
    private fun clear(scope: CoroutineScope) {
        if (this.scope === scope) {
            this.scope = null
        }
    }

    /**
     * Called before each network stage, so a cancelled job stops before it starts the next step.
     */
    private suspend fun checkCancelled() {
        // Reads the running coroutine's own job, which a cancel marks even once the scope is
        // cleared.
        val job = currentCoroutineContext()[Job]
        if (job != null) {
            if (job.isCancelled) {
                logDebug("The permit job is cancelled, will throw an error")
                throw CancellationException()
            }
        }
    }

    private val gson = Gson()

    /**
     * Errors from building the URL, opening the connection, reading and decoding are logged and
     * rethrown as SemaphoreError.network. CancellationException passes through the connect and
     * read steps untouched, so the job still sees the cancel.
     */
    private suspend fun permit(uuid: UUID, info: SemaphoreDebugInfo): ConnectionParams {
        logDebug("permit(uuid:debug:)")

        checkCancelled()

        val url =
                try {
                    url(environment, Endpoint.permit, this.auth, uuid, info)
                } catch (e: MalformedURLException) {
                    logError("The URL is malformed", e)
                    throw SemaphoreError.network(e)
                }

        val connection =
                try {
                    logDebug("opening a connection to the `/permit` endpoint")
                    withContext(Dispatchers.IO) { url.openConnection() } as HttpURLConnection
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logError("Could not open a connection to the `/permit` endpoint", e)
                    throw SemaphoreError.network(e)
                }

        checkCancelled()
        val jsonString =
                try {
                    logDebug("sending request to the `/permit` endpoint")
                    connection.requestMethod = "GET"
                    withContext(Dispatchers.IO) { connection.connect() }

                    val responseCode = connection.responseCode
                    // Any status outside 2xx, such as 404 or 503, is raised as a network error and
                    // goes through the catch below.
                    if (responseCode !in 200..299) {
                        throw SemaphoreError.network(
                                Exception("HTTP Status Code: $responseCode")
                        )
                    }

                    connection.inputStream.bufferedReader().use { it.readText() }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logError("A network or decoding error occurred during the `/permit` request", e)
                    throw SemaphoreError.network(e)
                } finally {
                    // Disconnect runs on success and failure alike, after the body has been read
                    // in full into jsonString.
                    connection.disconnect()
                }

        checkCancelled()
        val res: PermitResult =
                try {
                    logDebug("decoding the response")
                    // Gson returns null for an empty body, and the elvis turns that null into an
                    // error.
                    gson.fromJson(jsonString, PermitResult::class.java)
                            ?: throw Exception("Empty `/permit` response")
                } catch (e: Exception) {
                    logError(
                            "A network or decoding error occurred during parsing the `/permit` response",
                            e
                    )
                    throw SemaphoreError.network(e)
                }

        // There are three outcomes. If connect is set, the result carries this client's auth and
        // the caller's uuid. If connect is false and there is no delay, the denial is final.
        // Otherwise the code waits and retries.
        if (res.connect) {
            logDebug("connection is allowed, will return the ConnectionParams")
            return ConnectionParams(this.auth, res.api, res.node, uuid)
        }

        if (res.delay == null) {
            logDebug("connection denied, will throw an error")
            throw SemaphoreError.denied()
        }

        logDebug("connection disallowed, will try after a delay: ${res.delay} seconds")
        // The server asks to retry after the given number of seconds.
        delay(res.delay * 1000L)
        // Retries with the same uuid and debug info. Each retry checks for cancellation first, and
        // a cancel during the wait throws from delay itself; for example, a delay of 3 means a
        // 3000 ms wait.
        return permit(uuid, info)
    }

    @Synchronized
    override fun permit(
            uuid: UUID,
            debug: SemaphoreDebugInfo,
            callback: (Result<ConnectionParams>) -> Unit,
    ): () -> Unit {
        logDebug("permit(uuid:callback:)")

        // A non-null scope marks a permit job in flight, so a second call launches nothing new and
        // hears that job's result. The lock keeps the job from clearing the scope before it is
        // set.
        if (this.scope == null) {
            logDebug("The permit job doesn't exist or is completed, creating it.")
            // Each job gets its own scope, so cancelling one job cannot touch a later one.
            val scope = CoroutineScope(Dispatchers.IO)
            // Each job gets a fresh list. Callers who arrive after clear has run start a new job
            // with a new list.
            val callbacks = mutableListOf(callback)
            this.callbacks = callbacks
            scope.launch {
                // Hands the result to each caller of this job, once no new caller can join.
                val callback = { result: Result<ConnectionParams> ->
                    clear(scope)
                    callbacks.forEach { it(result) }
                }
                try {
                    val connectionParams = permit(uuid, debug)
                    callback(Result.success(connectionParams))
                } catch (e: SemaphoreError) {
                    callback(Result.failure(FendaDexError.semaphore(e)))
                } catch (e: CancellationException) {
                    callback(Result.failure(FendaDexError.cancelled()))
                } finally {
                    // The scope is cancelled once its job ends, and clear repeats here for exits
                    // that skip the callback.
                    scope.cancel()
                    clear(scope)
                }
            }
            this.scope = scope
        } else {
            logDebug("The permit job exists and is running, will reuse it.")
            callbacks += callback
        }
        // Captured now, so the returned lambda targets this job even after a later call replaces
        // the field.
        val scope = this.scope!!

        // Cancels the permit job that this call started or joined, if it still runs.
        return {
            logDebug(
                    "Cancellation callback is called, will cancel the permit job if exists."
            )
            // Cancelling the shared scope ends the job for every caller that joined it. If the job
            // is still running, each of those callers receives the cancelled failure.
            scope.cancel()
            clear(scope)
        }
    }
}
