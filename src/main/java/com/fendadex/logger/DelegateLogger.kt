/*
 * Adapts Logger to up to four separate DelegateLog callbacks, one per level; a level without a
 * callback is dropped.
 */
package com.fendadex.logger

class DelegateLogger(
    private val debug: DelegateLog? = null,
    private val info: DelegateLog? = null,
    private val warn: DelegateLog? = null,
    private val error: DelegateLog? = null
) : Logger {

    override fun debug(tag: String?, message: String) {
        debug?.log(message)
    }

    /**
     * Only the message is forwarded; tag and throwable are discarded at every level.
     */
    override fun error(tag: String?, message: String, error: Throwable?) {
        this.error?.log(message)
    }

    override fun info(tag: String?, message: String) {
        info?.log(message)
    }

    override fun warn(tag: String?, message: String) {
        warn?.log(message)
    }
}
