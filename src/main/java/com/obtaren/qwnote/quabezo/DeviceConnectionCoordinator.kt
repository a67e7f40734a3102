/*
 * Keeps this phone's connection state for each bound device in step between a local block store
 * and the server's list of phone connections. Server pushes enter through
 * handleDeviceConnectionPush, and query results pass through reconcileCurrentPhoneState. Both
 * apply the same rules: offline clears the local block, state 3 sets it, and a connected state for
 * a locally blocked phone is rewritten to 3 and reported back to the server. applyBlockState is
 * the only writer of the block store and fires onCurrentPhoneBlocked or onCurrentPhoneEnabled.
 * Outgoing reports and enable toggles go through server.updateDeviceConnection, whose callbacks
 * only log or relay.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.base.utils.DeviceModelUtil
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.DeviceConnectionEventPushModel
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

internal class DeviceConnectionCoordinator(
    private val server: QuabezoServer,
    private val onTakeoverRequested: (String) -> Unit,
    private val onConnectionChanged: (QuabezoDeviceConnection) -> Unit,
    private val activeDeviceId: () -> String?,
    private val blockStore: DeviceConnectionBlockStore,
    private val boundDeviceProvider: (String) -> BoundDevice?,
    private val currentPhoneDeviceIdProvider: () -> String = { QNRuntime.deviceId() },
    private val onCurrentPhoneBlocked: (String) -> Unit = {},
    private val onCurrentPhoneEnabled: (String) -> Unit = {},
    connectionPushRegistrar: (
        (DeviceConnectionEventPushModel) -> Unit,
    ) -> Any? = { listener ->
        DeviceConnectionSyncHandler(listener)
    },
) {
    // Registers handleDeviceConnectionPush while the coordinator is being constructed. The
    // registrar's return value is kept in a field so it stays referenced for as long as the
    // coordinator is.
    private val connectionPushSubscription = connectionPushRegistrar(::handleDeviceConnectionPush)

    private fun getCurrentPhoneDeviceId(): String =
        currentPhoneDeviceIdProvider()

    // Pushes with no connection, or whose connection fails conversion, are dropped silently. For a
    // change event about this phone on a bound device, the state may be corrected before anyone
    // sees it. For example, a pushed 4 while this phone is blocked goes out as 3.
    private fun handleDeviceConnectionPush(model: DeviceConnectionEventPushModel) {
        val raw = model.deviceConnection ?: return
        var connection = raw.toQuabezoDeviceConnection() ?: return
        // Correction applies only to connection-changed events for this phone. Request events and
        // events about other phones keep their pushed state.
        if (model.eventType == EVENT_CONNECTION_CHANGED && connection.phoneDeviceId == getCurrentPhoneDeviceId()) {
            boundDeviceProvider(connection.deviceId)?.let { boundDevice ->
                val correctedState = applyCurrentPhoneConnectionPush(device = boundDevice, state = connection.state)
                if (correctedState != connection.state) {
                    connection = connection.copy(state = correctedState)
                }
            }
        }
        val deviceId = connection.deviceId
        val phoneDeviceId = connection.phoneDeviceId
        val currentPhoneDeviceId = getCurrentPhoneDeviceId()
        // Listeners hear every push except a request-connection event that comes from this same
        // phone for the currently active device.
        if (model.eventType != EVENT_REQUEST_CONNECTION || phoneDeviceId != currentPhoneDeviceId || deviceId != activeDeviceId()) {
            onConnectionChanged(connection)
        }
        // shouldYieldConnection decides the handover. It is given the possibly corrected
        // connection and the active device read at this moment; a true result asks for takeover of
        // the pushed device id.
        if (shouldYieldConnection(model.eventType, connection, activeDeviceId(), currentPhoneDeviceId)) {
            QuabezoTraceUtils.i(
                TAG,
                "[handleDeviceConnectionPush] takeover requested deviceId=$deviceId phoneDeviceId=$phoneDeviceId",
            )
            onTakeoverRequested(deviceId)
        }
    }

    // Only this phone's entry drives any change. If the list has no such entry, it is returned
    // untouched and the block store is not changed.
    private fun reconcileCurrentPhoneState(
        device: BoundDevice,
        connections: List<QuabezoDeviceConnection>,
    ): List<QuabezoDeviceConnection> {
        val currentPhoneDeviceId = getCurrentPhoneDeviceId()
        val currentPhoneConnection = connections.firstOrNull { it.phoneDeviceId == currentPhoneDeviceId }
            ?: return connections
        return when (currentPhoneConnection.state) {
            DEVICE_CONNECTION_STATUS_OFFLINE -> {
                // An offline entry means the phone is not disabled, so the local block is cleared.
                // onCurrentPhoneEnabled fires only if the block was previously set.
                applyBlockState(device = device, blocked = false, autoReconnectAfterEnable = false)
                connections
            }

            // 3: connection disabled for this phone
            QUABEZO_DEVICE_CONNECTION_STATUS_DISABLED -> {
                applyBlockState(device = device, blocked = true, autoReconnectAfterEnable = false)
                connections
            }

            // Connected while locally blocked means the local block wins. The block callback
            // fires, state 3 is reported to the server, and the returned list shows 3 for this
            // phone while other phones' entries pass through unchanged.
            DEVICE_CONNECTION_STATUS_CONNECTED -> {
                if (!isCurrentPhoneBlocked(device)) {
                    connections
                } else {
                    QuabezoTraceUtils.i(
                        TAG,
                        "[reconcileCurrentPhoneState] keep disabled deviceId=${device.devId}",
                    )
                    onCurrentPhoneBlocked(device.devId)
                    reportState(device, QUABEZO_DEVICE_CONNECTION_STATUS_DISABLED)
                    connections.map { connection ->
                        if (connection.phoneDeviceId == currentPhoneDeviceId) {
                            connection.copy(state = QUABEZO_DEVICE_CONNECTION_STATUS_DISABLED)
                        } else {
                            connection
                        }
                    }
                }
            }

            else -> connections
        }
    }

    // Applies the reconcile rules to a single pushed state and returns the state callers should
    // see: 2 stays 2, 3 stays 3, and 4 becomes 3 only when this phone is blocked.
    private fun applyCurrentPhoneConnectionPush(device: BoundDevice, state: Int): Int {
        when (state) {
            DEVICE_CONNECTION_STATUS_OFFLINE -> {
                applyBlockState(device = device, blocked = false, autoReconnectAfterEnable = false)
                return state
            }

            // 3: connection disabled for this phone
            QUABEZO_DEVICE_CONNECTION_STATUS_DISABLED -> {
                applyBlockState(device = device, blocked = true, autoReconnectAfterEnable = false)
                return state
            }
        }
        // Any other state, or connected while not blocked, is returned as is, with no store write
        // or report.
        if (state != DEVICE_CONNECTION_STATUS_CONNECTED || !isCurrentPhoneBlocked(device)) return state
        QuabezoTraceUtils.i(
            TAG,
            "[applyCurrentPhoneConnectionPush] reject connected state for disabled phone deviceId=${device.devId}",
        )
        onCurrentPhoneBlocked(device.devId)
        reportState(device, QUABEZO_DEVICE_CONNECTION_STATUS_DISABLED)
        return QUABEZO_DEVICE_CONNECTION_STATUS_DISABLED
    }

    // When deviceConnectionBlockKey yields null, nothing is stored and no callback fires. Blocking
    // always fires onCurrentPhoneBlocked, even if the key was already blocked. Unblocking fires
    // onCurrentPhoneEnabled only on a real change or when autoReconnectAfterEnable is set. For
    // example, blocked=false on an already unblocked key with the flag false returns without any
    // callback.
    private fun applyBlockState(
        device: BoundDevice,
        blocked: Boolean,
        autoReconnectAfterEnable: Boolean,
    ) {
        val blockKey = device.deviceConnectionBlockKey(getCurrentPhoneDeviceId())   ?: return
        val previousBlocked = blockStore.isBlocked(blockKey)
        val blockStateChanged = previousBlocked != blocked
        if (blockStateChanged) {
            blockStore.setBlocked(blockKey, blocked)
        }
        val handler = if (blocked) {
            onCurrentPhoneBlocked
        } else {
            if (!blockStateChanged && !autoReconnectAfterEnable) return
            onCurrentPhoneEnabled
        }
        handler(device.devId)
    }

    // Gives up silently unless the device id parses to a positive number, the account type is not
    // -1, and both the account id and the phone id are non-blank.
    private fun reportState(
        device: BoundDevice,
        state: Int,
    ) {
        val phoneDeviceId = getCurrentPhoneDeviceId()
        val devId = device.devId.toLongOrNull()
        if (devId == null || devId <= 0L || device.accountType == -1 || device.accountId.isBlank() || phoneDeviceId.isBlank()) return
        // The value sent may differ from the requested state depending on the block flag, so both
        // values are logged.
        val reportedState = resolveDeviceConnectionReportState(
            requestedState = state,
            currentPhoneBlocked = isCurrentPhoneBlocked(device),
        )
        val phoneName = DeviceModelUtil.getDeviceMarketName()
        server.updateDeviceConnection(
            device = device,
            appDeviceId = phoneDeviceId,
            appDeviceName = phoneName,
            state = reportedState,
            callback = object   : Callback<Unit> {
                override fun onSuccess(data: Unit) {
                    QuabezoTraceUtils.i(
                        TAG,
                        "[reportState] success deviceId=${device.devId} requestedState=$state reportedState=$reportedState",
                    )
                }

                override fun onException(
                    code: String,
                    msg: String,
                ) {
                    QuabezoTraceUtils.e(
                        TAG,
                        buildString {
                            append("[reportState] failed deviceId=")
                            append(device.devId)
                            append(" requestedState=")
                            append(state)
                            append(" reportedState=")
                            append(reportedState)
                            append(" code=")
                            append(code)
                            append(" msg=")
                            append(msg)
                        },
                    )
                }
            },
        )
    }

    // The same guard as reportState yields a null result instead of an error. Otherwise the
    // reconciled list goes to findConnectedOtherPhone, which uses this phone's id and the device
    // serial.
    fun queryConnectedPhone(
        device: BoundDevice,
        callback: Callback<QuabezoConnectedPhone?>,
    ) {
        val phoneDeviceId = getCurrentPhoneDeviceId()
        val devId = device.devId.toLongOrNull()
        if (devId == null || devId <= 0L || device.accountType == -1 || device.accountId.isBlank() || phoneDeviceId.isBlank()) {
            callback.onSuccess(null)
            return
        }
        queryDeviceConnections(
            device = device,
            callback = object   : Callback<List<QuabezoDeviceConnection>> {
                override fun onSuccess(data: List<QuabezoDeviceConnection>) {
                    callback.onSuccess(
                        findConnectedOtherPhone(
                            connections = data,
                            currentPhoneDeviceId = phoneDeviceId,
                            deviceSn = device.sn,
                        ),
                    )
                }

                override fun onException(
                    code: String,
                    msg: String,
                ) {
                    callback.onException(code, msg)
                }
            },
        )
    }

    // Returns false when no block key can be built, so a device without a key never counts as
    // blocked.
    fun isCurrentPhoneBlocked(device: BoundDevice): Boolean {
        val blockKey = device.deviceConnectionBlockKey(getCurrentPhoneDeviceId())   ?: return false
        return blockStore.isBlocked(blockKey)
    }

    // The list contents are ignored. The answer comes from the block store, which reconcile has
    // just updated from this same server response, so it follows the server's latest entry for
    // this phone.
    fun queryDeviceConnectionEnabled(
        device: BoundDevice,
        callback: Callback<Boolean>,
    ) {
        queryDeviceConnections(
            device = device,
            callback = object   : Callback<List<QuabezoDeviceConnection>> {
                override fun onSuccess(data: List<QuabezoDeviceConnection>) {
                    callback.onSuccess(!isCurrentPhoneBlocked(device))
                }

                override fun onException(
                    code: String,
                    msg: String,
                ) {
                    callback.onException(code, msg)
                }
            },
        )
    }

    // Every successful query made through this method is reconciled. That reconciliation can write
    // the block store, fire callbacks and report state 3 before the caller gets the list.
    fun queryDeviceConnections(
        device: BoundDevice,
        callback: Callback<List<QuabezoDeviceConnection>>,
    ) {
        server.queryDeviceConnections(
            device = device,
            callback = object   : Callback<List<QuabezoDeviceConnection>> {
                override fun onSuccess(data: List<QuabezoDeviceConnection>) {
                    callback.onSuccess(
                        reconcileCurrentPhoneState(
                            device = device,
                            connections = data,
                        ),
                    )
                }

                override fun onException(
                    code: String,
                    msg: String,
                ) {
                    callback.onException(code, msg)
                }
            },
        )
    }

    fun reportConnected(device: BoundDevice) {
        // The server may receive a different value than 4, because reportState resolves the state
        // it actually sends.
        reportState(
            device = device,
            state = DEVICE_CONNECTION_STATUS_CONNECTED,
        )
    }

    fun reportDisconnected(device: BoundDevice) {
        reportState(
            device = device,
            state = DEVICE_CONNECTION_STATUS_OFFLINE,
        )
    }

    // Only sends the request and relays its outcome. No local state is changed here.
    fun requestTakeover(
        device: BoundDevice,
        callback: Callback<Unit>,
    ) {
        val phoneName = DeviceModelUtil.getDeviceMarketName()
        server.requestDeviceConnection(
            device = device,
            appDeviceName = phoneName,
            callback = callback,
        )
    }

    // Uses server.queryDeviceConnections directly, so fetching the list does not reconcile or
    // touch the block store. The call fails with ERROR_INVALID_PHONE_DEVICE_ID when the phone id
    // is blank or the phone is missing from the list.
    fun setDeviceConnectionEnabled(
        device: BoundDevice,
        phoneDeviceId: String,
        enabled: Boolean,
        callback: Callback<Unit>,
    ) {
        if (phoneDeviceId.isBlank()) {
            callback.onException(
                ERROR_INVALID_PHONE_DEVICE_ID,
                "phone device id is empty",
            )
            return
        }
        server.queryDeviceConnections(
            device = device,
            callback = object   : Callback<List<QuabezoDeviceConnection>> {
                override fun onSuccess(data: List<QuabezoDeviceConnection>) {
                    val connection = data.find { it.phoneDeviceId == phoneDeviceId }
                    if (connection == null) {
                        callback.onException(
                            ERROR_INVALID_PHONE_DEVICE_ID,
                            "trusted phone is not found: $phoneDeviceId",
                        )
                        return
                    }
                    server.updateDeviceConnection(
                        device = device,
                        appDeviceId = phoneDeviceId,
                        appDeviceName =
                            connection.phoneName.takeIf { name -> name.isNotBlank() }
                                ?: DeviceModelUtil.getDeviceMarketName(),
                        state =
                            if (enabled) {
                                // Enabling writes offline, not connected, so the phone is allowed
                                // to connect without being marked as connected.
                                DEVICE_CONNECTION_STATUS_OFFLINE
                            } else {
                                // 3: connection disabled for this phone
                                QUABEZO_DEVICE_CONNECTION_STATUS_DISABLED
                            },
                        callback = object   : Callback<Unit> {
                            override fun onSuccess(data: Unit) {
                                // The block store only describes this phone, so toggling another
                                // phone changes the server alone. Passing enabled as
                                // autoReconnectAfterEnable makes re-enabling fire
                                // onCurrentPhoneEnabled even when the local store was already
                                // unblocked.
                                if (phoneDeviceId == getCurrentPhoneDeviceId()) {
                                    applyBlockState(
                                        device = device,
                                        blocked = !enabled,
                                        autoReconnectAfterEnable = enabled,
                                    )
                                }
                                callback.onSuccess(Unit)
                            }

                            override fun onException(
                                code: String,
                                msg: String,
                            ) {
                                callback.onException(code, msg)
                            }
                        },
                    )
                }

                override fun onException(
                    code: String,
                    msg: String,
                ) {
                    callback.onException(code, msg)
                }
            },
        )
    }

    // These are the event types and connection states shared with the server's payloads. The
    // disabled state 3 is QUABEZO_DEVICE_CONNECTION_STATUS_DISABLED in Quabezo.kt.
    private companion object {
        const val EVENT_REQUEST_CONNECTION = 0
        const val EVENT_CONNECTION_CHANGED = 1
        const val DEVICE_CONNECTION_STATUS_OFFLINE = 2
        const val DEVICE_CONNECTION_STATUS_CONNECTED = 4
        const val ERROR_INVALID_PHONE_DEVICE_ID = "quabezo_phone_device_id_invalid"
        const val TAG = "DeviceConnectionCoordinator"
    }
}
