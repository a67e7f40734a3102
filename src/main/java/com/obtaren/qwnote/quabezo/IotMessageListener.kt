/*
 * Callback invoked with each incoming IotMessage.
 */
package com.obtaren.qwnote.quabezo

interface IotMessageListener {
    fun onMessage(message: IotMessage)
}
