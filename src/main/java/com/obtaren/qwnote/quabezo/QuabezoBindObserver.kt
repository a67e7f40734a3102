/*
 * Follows binding of a device, keyed by sn and type, through start, success or failure with a
 * code.
 */
package com.obtaren.qwnote.quabezo

interface QuabezoBindObserver {
    fun onStart(sn: String, type: QuabezoDeviceType)

    fun onSuccess(sn: String, type: QuabezoDeviceType)

    fun onFailed(sn: String, type: QuabezoDeviceType, code: String, message: String)
}
