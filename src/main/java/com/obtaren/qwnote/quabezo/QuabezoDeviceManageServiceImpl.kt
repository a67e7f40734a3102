/*
 * Tracks the bound devices and the selected device for one active account, stored in
 * BoundDeviceStorage and LastSelectedDeviceStorage and refreshed from QuabezoServer.
 * activateAccount must run first, because queryBoundDevices returns an empty list while no account
 * id is set. A server result replaces the stored list, and then the selection is repaired if its
 * device has disappeared. Methods that change the selection or the account lock the instance and
 * notify observers while holding the lock. The observer lists are copy-on-write, so listeners may
 * register or unregister during dispatch.
 */
/*
 * Chooses which bound device to use by weighing the user's last selection against device
 * activation times. getLastSelectedDevice finds the selected device by id, and getPreferredDevice
 * keeps it unless another device was first activated after it was selected. The private
 * traceSummary helpers render a device or selection as one line, or "none".
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.base.utils.QNStatOperation
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import java.util.concurrent.CopyOnWriteArrayList

/**
 * storageInitializer receives every activated account id before any storage is read.
 * currentTimeMillis can be swapped for a fixed clock.
 */
class QuabezoDeviceManageServiceImpl(
    private val server: QuabezoServer,
    private val storageInitializer: (String) -> Unit,
    private val lastSelectedDeviceStorage: LastSelectedDeviceStorage,
    private val currentTimeMillis: () -> Long = System::currentTimeMillis,
) : QuabezoDeviceManageService {
    /**
     * Volatile because queryBoundDevices reads it without the lock and compares it inside the
     * server callback. A null value means no account was ever activated, and an empty value means
     * storage was cleared by an empty activation.
     */
    @Volatile
    private var activeAccountId: String? = null
    private val boundDeviceObservers = CopyOnWriteArrayList<BoundDevicesListener>()
    private val selectedDeviceObservers = CopyOnWriteArrayList<SelectedDeviceObserver>()

    override fun activateAccount(accountId: String) {
        synchronized(this) {
            // Used only for the trace line. It is true only when a non-empty id was active before
            // this call.
            val previousHadAccount = activeAccountId.isNullOrEmpty().not()
            activeAccountId = accountId
            // The storages are switched to the new account before the clear and the reads below,
            // so those reads return the new account's data.
            storageInitializer(accountId)
            lastSelectedDeviceStorage.activateAccount(accountId)
            // An empty id wipes both stores, so the observers below receive an empty list and a
            // null selection.
            if (accountId.isEmpty()) {
                BoundDeviceStorage.clear()
                lastSelectedDeviceStorage.clear()
            }
            val devices = BoundDeviceStorage.devices()
            val lastSelected = lastSelectedDeviceStorage.get()
            QuabezoTraceUtils.i(
                TAG,
                "[activateAccount] previousActive=$previousHadAccount " +
                    "currentActive=${accountId.isNotEmpty()} devices=${devices.size} " +
                    "lastSelected=${lastSelected.traceSummary()} " +
                    "preferred=${getPreferredDevice(devices, lastSelected).traceSummary()}",
            )
            // Both observer groups fire on every activation, even when the id is unchanged. The
            // selected observers are called here regardless of whether the device differs.
            notifyBoundDeviceObservers()
            val selected = getLastSelectedDevice()
            selectedDeviceObservers.forEach { it.onSelectedDeviceChanged(selected) }
        }
    }

    override fun getBoundDevices(): List<BoundDevice> = BoundDeviceStorage.devices()

    override fun getLastSelectedDevice(): BoundDevice? {
        return getLastSelectedDevice(
            devices = getBoundDevices(),
            lastSelectedDevice = lastSelectedDeviceStorage.get(),
        )
    }

    override fun getPreferredDevice(): BoundDevice? {
        return getPreferredDevice(
            devices = getBoundDevices(),
            lastSelectedDevice = lastSelectedDeviceStorage.get(),
        )
    }

    override fun queryBoundDevices(reason: String, callback: Callback<List<BoundDevice>>?) {
        // The account is captured at request time. If the account switches from A to B while the
        // request is in flight, A's result is not written into B's storage, and the callback gets
        // ERROR_ACCOUNT_CHANGED instead.
        val requestAccountId = activeAccountId
        QuabezoTraceUtils.i(
            TAG,
            "[queryBoundDevices] start reason=$reason accountActive=${!requestAccountId.isNullOrEmpty()} " +
                "cached=${getBoundDevices().size}",
        )
        if (requestAccountId.isNullOrEmpty()) {
            QuabezoTraceUtils.i(TAG, "[queryBoundDevices] skip reason=$reason account inactive")
            callback?.onSuccess(emptyList())
            return
        }
        // The metric starts with itemCount 0. It finishes with the real count on success or with
        // the error code on failure.
        val statOperation = QNStatOperation(
            "device",
            "list_bound_devices",
            measures = mapOf("itemCount" to 0.0),
        )

        server.queryBoundDeviceList(object : Callback<List<BoundDevice>> {
            override fun onSuccess(data: List<BoundDevice>) {
                statOperation.finish(true, measures = mapOf("itemCount" to data.size.toDouble()))
                // A result for an account that is no longer active is discarded.
                if (requestAccountId != activeAccountId) {
                    QuabezoTraceUtils.i(
                        TAG,
                        "[queryBoundDevices] discard success reason=$reason account changed server=${data.size}",
                    )
                    callback?.onException(
                        ERROR_ACCOUNT_CHANGED,
                        "account changed during bound device query",
                    )
                    return
                }
                // Observers and the callback receive the list returned by replace, not the raw
                // server data.
                val storedDevices = BoundDeviceStorage.replace(data)
                boundDeviceObservers.forEach { it.onBoundDevicesUpdated(storedDevices) }
                val lastSelected = lastSelectedDeviceStorage.get()
                // Repairs a selection whose device is gone. The preferred device of the new list
                // is chosen without regard to the old selection, and if the list yields none the
                // selection is cleared. When nothing was selected, the selection is left unset.
                if (lastSelected != null && storedDevices.none { it.devId == lastSelected.deviceId }) {
                    val fallbackDevice = getPreferredDevice(
                        devices = storedDevices,
                        lastSelectedDevice = null,
                    )
                    if (fallbackDevice != null) {
                        // Passing false makes the replacement inherit the old selection time,
                        // because the previous record still holds a positive timestamp.
                        setSelectedDevice(fallbackDevice.devId, updateSelectedTime = false)
                    } else {
                        clearSelectedDevice()
                    }
                }
                val latestSelected = lastSelectedDeviceStorage.get()
                QuabezoTraceUtils.i(
                    TAG,
                    "[queryBoundDevices] success reason=$reason server=${data.size} " +
                        "stored=${storedDevices.size} lastSelected=${latestSelected.traceSummary()} " +
                        "preferred=${getPreferredDevice(storedDevices, latestSelected).traceSummary()}",
                )
                callback?.onSuccess(storedDevices)
            }

            override fun onException(code: String, msg: String) {
                statOperation.finish(false, code)
                // A failure for an account that is no longer active is reported the same way as a
                // stale success.
                if (requestAccountId != activeAccountId) {
                    QuabezoTraceUtils.i(TAG, "[queryBoundDevices] discard failure reason=$reason account changed code=$code msg=$msg")
                    callback?.onException(
                        ERROR_ACCOUNT_CHANGED,
                        "account changed during bound device query",
                    )
                    return
                }
                QuabezoTraceUtils.i(TAG, "[queryBoundDevices] fallback reason=$reason cached=${getBoundDevices().size} code=$code msg=$msg")
                // A server failure for the current account reaches the caller as success with the
                // cached list. The error code appears only in the trace.
                callback?.onSuccess(getBoundDevices())
            }
        })
    }

    override fun setSelectedDevice(deviceId: String, updateSelectedTime: Boolean) {
        synchronized(this) {
            val devices = BoundDeviceStorage.devices()
            // An id that is not in the stored list is ignored, with no storage write and no
            // observer call.
            val target = devices.firstOrNull { it.devId == deviceId }
            if (target == null) {
                QuabezoTraceUtils.i(
                    TAG,
                    "[setSelectedDevice] ignore missing deviceId=$deviceId devices=${devices.size}",
                )
                return
            }
            val previous = lastSelectedDeviceStorage.get()
            val previousSelectedAtMillis = previous?.selectedAtMillis ?: 0L
            // Example: if the previous time is 5000 and updateSelectedTime is false, the time
            // stays 5000. If there is no previous time, or it is 0, the clock is read. The clamp
            // keeps every stored time at 1 or above, so a later call with false keeps that time.
            val selectedAtMillis = if (updateSelectedTime || previousSelectedAtMillis <= 0L) {
                currentTimeMillis().coerceAtLeast(MIN_VALID_TIMESTAMP_MILLIS)
            } else {
                previousSelectedAtMillis
            }
            val updated = LastSelectedDevice(
                deviceId = deviceId,
                selectedAtMillis = selectedAtMillis,
            )
            lastSelectedDeviceStorage.set(updated)
            // Observers fire only when the device id changes, so selecting the same device again
            // only rewrites its time. Having no previous selection counts as a change.
            val selectionChanged = previous?.deviceId != deviceId
            QuabezoTraceUtils.i(
                TAG,
                "[setSelectedDevice] previous=${previous.traceSummary()} selected=${updated.traceSummary()} " +
                    "preferred=${getPreferredDevice(devices, updated).traceSummary()}",
            )
            if (selectionChanged) {
                selectedDeviceObservers.forEach { it.onSelectedDeviceChanged(target) }
            }
        }
    }

    override fun clearSelectedDevice() {
        synchronized(this) {
            val previous = lastSelectedDeviceStorage.get()
            lastSelectedDeviceStorage.clear()
            QuabezoTraceUtils.i(TAG, "[clearSelectedDevice] previous=${previous.traceSummary()}")
            // Observers receive null even when nothing was selected before the call.
            selectedDeviceObservers.forEach { it.onSelectedDeviceChanged(null) }
        }
    }

    override fun addSelectedDeviceObserver(observer: SelectedDeviceObserver) {
        // addIfAbsent prevents duplicates, so each observer is notified once per event.
        selectedDeviceObservers.addIfAbsent(observer)
    }

    override fun removeSelectedDeviceObserver(observer: SelectedDeviceObserver) {
        selectedDeviceObservers.remove(observer)
    }

    override fun addBoundDeviceObserver(observer: BoundDevicesListener) {
        boundDeviceObservers.addIfAbsent(observer)
    }

    override fun removeBoundDeviceObserver(observer: BoundDevicesListener) {
        boundDeviceObservers.remove(observer)
    }

    /**
     * Reads the current storage. activateAccount also calls it after switching accounts.
     */
    override fun notifyBoundDeviceObservers() {
        val devices = getBoundDevices()
        boundDeviceObservers.forEach { it.onBoundDevicesUpdated(devices) }
    }

    override fun deviceSecret(deviceId: String): String? {
        // An empty secret is returned as null, the same as an unknown device id.
        return getBoundDevices().firstOrNull { it.devId == deviceId }?.deviceSecret?.ifEmpty { null }
    }

    private companion object {
        private const val ERROR_ACCOUNT_CHANGED = "quabezo_account_changed"
        private const val TAG = "QuabezoDeviceManageService"
        /**
         * Lower bound for selection times. Values of 0 or below mean that no time was recorded.
         */
        private const val MIN_VALID_TIMESTAMP_MILLIS = 1L
    }
}

private fun BoundDevice?.traceSummary(): String =
    this?.let { "${it.devId}(firstActiveTime=${it.firstActiveTime},activeAt=${it.lastActiveAtMillis})" } ?: "none"

private fun LastSelectedDevice?.traceSummary(): String =
    this?.let { "${it.deviceId}(selectedAt=${it.selectedAtMillis})" } ?: "none"

internal fun getLastSelectedDevice(
    devices: List<BoundDevice>,
    lastSelectedDevice: LastSelectedDevice?,
): BoundDevice? {
    lastSelectedDevice ?: return null
    return devices.firstOrNull { it.devId == lastSelectedDevice.deviceId }
}

internal fun getPreferredDevice(
    devices: List<BoundDevice>,
    lastSelectedDevice: LastSelectedDevice?,
): BoundDevice? {
    val lastSelected = if (lastSelectedDevice != null && lastSelectedDevice.selectedAtMillis > 0) {
        getLastSelectedDevice(devices, lastSelectedDevice)
    } else {
        null
    }
    val lastSelectedAt = lastSelectedDevice?.selectedAtMillis ?: 0L
    val latestActivatedDevice =
        devices.filter { it.firstActiveTime > 0 }.maxByOrNull { it.firstActiveTime }
    // Example: a selection at 100 and a device first active at 200 picks that device, while a
    // selection at 300 or 200 keeps the selection. If the selection doesn't match a device, it
    // falls back to the newest activation, then to the first device, or to null when the list is
    // empty.
    return when {
        lastSelected == null -> latestActivatedDevice ?: devices.firstOrNull()
        latestActivatedDevice != null && lastSelectedAt < latestActivatedDevice.firstActiveTime ->
            latestActivatedDevice
        else -> lastSelected
    }
}
