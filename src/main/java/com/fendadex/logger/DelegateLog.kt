/*
 * A fun interface, so a lambda taking the message can implement it.
 */
package com.fendadex.logger

fun interface DelegateLog {
    fun log(message: String)
}
