/*
 * Callback invoked with each incoming IotMessage.
 */
package com.obtaren.qwnote.quabezo

fun interface IotMessageListener {
    fun onMessage(message: IotMessage)
}
