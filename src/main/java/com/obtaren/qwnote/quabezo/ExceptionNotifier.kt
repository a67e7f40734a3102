/*
 * A function object that reports one fixed error code and message to any callback it is applied
 * to.
 */
package com.obtaren.qwnote.quabezo

internal class ExceptionNotifier(
    private val code: String,
    private val msg: String
) : (com.obtaren.qwnote.iot.callback.Callback<*>) -> Unit {
    override fun invoke(callback: com.obtaren.qwnote.iot.callback.Callback<*>) {
        callback.onException(code, msg)
    }
}
