/*
 * Defines the contract for one account's bound devices and its selected device, with observer
 * registration for each. getImpl returns whichever implementation QNServiceRegistry holds.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.base.api.QNServiceRegistry
import com.obtaren.qwnote.iot.callback.Callback

interface QuabezoDeviceManageService {
    fun activateAccount(accountId: String)
    fun getBoundDevices(): List<BoundDevice>
    /**
     * The callback is optional, so a caller can refresh storage and observers without waiting for
     * the result.
     */
    fun queryBoundDevices(reason: String, callback: Callback<List<BoundDevice>>? = null)
    fun getLastSelectedDevice(): BoundDevice?
    fun getPreferredDevice(): BoundDevice?
    fun setSelectedDevice(deviceId: String, updateSelectedTime: Boolean = true)
    fun clearSelectedDevice()
    fun addSelectedDeviceObserver(observer: SelectedDeviceObserver)
    fun removeSelectedDeviceObserver(observer: SelectedDeviceObserver)
    fun addBoundDeviceObserver(observer: BoundDevicesListener)
    fun removeBoundDeviceObserver(observer: BoundDevicesListener)
    fun notifyBoundDeviceObservers()
    fun deviceSecret(deviceId: String): String?

    companion object {
        @JvmStatic
        fun getImpl(): QuabezoDeviceManageService =
            QNServiceRegistry.get(QuabezoDeviceManageService::class.java)
    }
}

internal val QuabezoDeviceManageService.boundDevices: List<BoundDevice> get() = getBoundDevices()
internal val QuabezoDeviceManageService.preferredDevice: BoundDevice? get() = getPreferredDevice()
internal val QuabezoDeviceManageService.lastSelectedDevice: BoundDevice? get() = getLastSelectedDevice()
