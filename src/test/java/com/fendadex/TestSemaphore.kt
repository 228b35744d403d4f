/*
 * The server is bound before url and environment are built, since both need the port it was given.
 * Each request's query is recorded before the pause, so a test can see that a request arrived
 * while its answer is still held back.
 */
package com.fendadex

import com.fendadex.data.Environment
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A semaphore on 127.0.0.1 for the tests: answers each GET /permit with the next of its answers,
 * the last one repeating, after a pause, and keeps each request's query.
 */
class TestSemaphore(
    private vararg val answers: String,
    private val status: Int = 200,
    private val pauseMillis: Long = 0,
) : AutoCloseable {
    val queries = CopyOnWriteArrayList<Map<String, String>>()

    /**
     * Port 0 lets the system pick a free port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/permit") { exchange ->
            queries += exchange.requestURI.rawQuery.split("&").associate {
                it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            Thread.sleep(pauseMillis)
            // queries.size already counts this request: with answers A and B, the first request
            // gets A and every later one gets B.
            val body = answers[minOf(queries.size, answers.size) - 1].toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}"
    val environment = Environment.custom(url)

    override fun close() = server.stop(0)

    companion object {
        const val GRANTED = """{"connect": true, "api": "https://api.test", "node": "https://node.test"}"""
    }
}
