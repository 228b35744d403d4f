/*
 * Fans every log call out to a list of loggers in insertion order. The constructor's list is
 * copied, so later changes to it have no effect here. All reads and writes lock the internal list,
 * so adds and removes wait for logging calls on other threads.
 */
package com.fendadex.logger

class CompositeLogger(loggers: List<Logger>) : Logger {

    private val loggers: MutableList<Logger> = loggers.toMutableList()

    fun addLogger(logger: Logger) {
        synchronized(loggers) {
            loggers.add(logger)
        }
    }

    override fun debug(tag: String?, message: String) {
        synchronized(loggers) {
            // Loggers run while the lock is held, so a slow logger blocks other threads' logging
            // and list changes.
            loggers.forEach { logger ->
                logger.debug(tag, message)
            }
        }
    }

    override fun error(tag: String?, message: String, error: Throwable?) {
        synchronized(loggers) {
            loggers.forEach { logger ->
                logger.error(tag, message, error)
            }
        }
    }

    override fun info(tag: String?, message: String) {
        synchronized(loggers) {
            loggers.forEach { logger ->
                logger.info(tag, message)
            }
        }
    }

    fun removeLogger(logger: Logger) {
        synchronized(loggers) {
            loggers.remove(logger)
        }
    }

    override fun warn(tag: String?, message: String) {
        synchronized(loggers) {
            loggers.forEach { logger ->
                logger.warn(tag, message)
            }
        }
    }
}
