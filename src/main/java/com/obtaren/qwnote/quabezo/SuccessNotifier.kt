/*
 * A function object that delivers one fixed device status as a success to each callback it is
 * applied to.
 */
package com.obtaren.qwnote.quabezo

internal class SuccessNotifier(
    private val status: QuabezoDeviceStatus
) : (com.obtaren.qwnote.iot.callback.Callback<QuabezoDeviceStatus>) -> Unit {
    override fun invoke(callback: com.obtaren.qwnote.iot.callback.Callback<QuabezoDeviceStatus>) {
        callback.onSuccess(status)
    }
}
