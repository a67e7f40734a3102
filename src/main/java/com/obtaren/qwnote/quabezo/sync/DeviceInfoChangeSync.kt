/*
 * Receives device-info change pushes for one sync stream and object type, and routes each event by
 * its eventType. Unbinds go to DeviceUnbindCoordinator. Online-status and battery changes for 4G
 * devices update the matching BoundDeviceStorage record, and they disconnect the attached session
 * from Quabezo4GSessions or send it the new battery. Items pass through onReceived, then
 * handleEvent, then a per-type handler. Subscribers added through the listener methods share one
 * set and are called with the device id as a string after a record is updated.
 */
package com.obtaren.qwnote.quabezo.sync

import com.alibaba.wukong.sync.SyncAck
import com.alibaba.wukong.sync.SyncDataHandler
import com.alibaba.wukong.sync.SyncType
import com.obtaren.qwnote.quabezo.BoundDeviceStorage
import com.obtaren.qwnote.quabezo.QuabezoConst
import com.obtaren.qwnote.quabezo.QuabezoIds
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.DeviceInfoChangeEventPushModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.DevicePropertyDTO
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet

/**
 * A 同步：设备信息变更事件 [DeviceInfoChangeEventPushModel]。
 *
 * 当前处理三类 `eventType`：
 * - `deviceUnbound`：→ [DeviceUnbindCoordinator.handleUnbound]。
 * - `onlineStatusChanged`：仅 4G 设备；更新 [BoundDeviceStorage] 中的在线状态并通知订阅方，
 *   离线时断开该设备的 4G 会话。
 * - `devicePropertyChanged`：仅消费 `device_battery`；4G 设备的电量落库、推给已挂接会话并通知订阅方。
 *
 * 其它 eventType 记录日志后跳过。
 */
internal object DeviceInfoChangeSync : SyncDataHandler<DeviceInfoChangeEventPushModel>(
    SyncType.SYNC_A,
    /* streamId = */ "lippi.device",
    /* objectType = */ 960010,
    DeviceInfoChangeEventPushModel::class.java,
) {

    /**
     * Holds the change subscribers. The copy-on-write set ignores a second add of the same lambda
     * instance, removal needs that same instance, and notifying iterates a snapshot, so callbacks
     * may add or remove listeners.
     */
    private val listeners = CopyOnWriteArraySet<(deviceId: String) -> Unit>()

    /**
     * The body only logs. Calling it forces this object, and so its superclass constructor with
     * the stream arguments above, to initialize.
     */
    fun ensureRegistered() {
        QuabezoTraceUtils.i(TAG, "[ensureRegistered] streamId=lippi.device objectType=960010")
    }

    fun addDeviceChangedListener(listener: (deviceId: String) -> Unit) {
        listeners.add(listener)
    }

    fun removeDeviceChangedListener(listener: (deviceId: String) -> Unit) {
        listeners.remove(listener)
    }

    override fun onReceived(
        data: List<DeviceInfoChangeEventPushModel>?,
        ack: SyncAck?,
    ) {
        // A null list and null items are skipped. If one item throws, later items in the batch are
        // not handled, but the finally block still calls detach() on ack.
        try {
            data.orEmpty().filterNotNull().forEach { handleEvent(it) }
        } finally {
            ack?.detach()
        }
    }

    /**
     * 按 eventType 分发事件；deviceId 无效时直接跳过。
     */
    private fun handleEvent(model: DeviceInfoChangeEventPushModel) {
        val eventType = model.eventType
        // Zero, negative and null ids all become null, so the event is dropped before any
        // eventType check.
        val deviceId = model.deviceId?.takeIf { it > 0 }
        QuabezoTraceUtils.i(
            TAG,
            "[handleEvent] eventType=$eventType deviceId=$deviceId " +
                "devServId=${model.devServId} onlineStatus=${model.onlineStatus}",
        )
        if (deviceId == null) {
            QuabezoTraceUtils.i(TAG, "[handleEvent] invalid deviceId, skip")
            return
        }
        when (eventType) {
            EVENT_DEVICE_UNBOUND -> DeviceUnbindCoordinator.handleUnbound(
                deviceId = deviceId.toString(),
                source = "deviceUnbound/960010",
            )
            EVENT_ONLINE_STATUS_CHANGED -> handleOnlineStatusChanged(
                deviceId = deviceId,
                devServId = model.devServId,
                onlineStatus = model.onlineStatus,
            )
            EVENT_DEVICE_PROPERTY_CHANGED -> handleDevicePropertyChanged(
                deviceId = deviceId,
                properties = model.properties.orEmpty(),
            )
            else -> QuabezoTraceUtils.i(TAG, "[handleEvent] unknown eventType=$eventType, skip")
        }
    }

    /**
     * 设备上下线（仅 4G 设备）：状态有变化时写回 [BoundDeviceStorage] 并通知订阅方；
     * 离线（0）时断开该设备已挂接的 4G 会话。
     */
    private fun handleOnlineStatusChanged(deviceId: Long, devServId: Int?, onlineStatus: Int?) {
        val id = deviceId.toString()
        // Non-4G devices leave here, so they also miss the offline disconnect below.
        if (!QuabezoConst.is4GDevice(devServId)) {
            QuabezoTraceUtils.i(TAG, "[handleOnlineStatusChanged] devId=$id devServId=$devServId not 4G, skip")
            return
        }
        QuabezoTraceUtils.i(TAG, "[handleOnlineStatusChanged] devId=$id onlineStatus=$onlineStatus")
        // A null status stops here, so neither storage nor the session is touched.
        onlineStatus ?: return
        // A storage lookup that throws is treated like no match. A copy with the new status is
        // written, and the listeners are called, only when a matching record holds a different
        // status. For example, stored 1 and pushed 1 cause no write and no notification.
        runCatching {
            BoundDeviceStorage.devices().find { QuabezoIds.matches(it.devId, id) }
        }.getOrNull()
            ?.takeIf { it.onlineStatus != onlineStatus }
            ?.let { device -> runCatching { BoundDeviceStorage.put(device.copy(onlineStatus = onlineStatus)) } }
            ?.onFailure { QuabezoTraceUtils.i(TAG, "[handleOnlineStatusChanged] devId=$id persist failed: ${it.message}") }
            ?.takeIf { it.isSuccess }
            ?.run {
                QuabezoTraceUtils.i(
                    TAG,
                    "[handleOnlineStatusChanged] devId=$id onlineStatus=$onlineStatus persisted to BoundDeviceStorage",
                )
                listeners.forEach { it(id) }
            }
        // This runs whether or not the stored record exists or changed, so a repeated offline push
        // still disconnects any attached session.
        if (onlineStatus == 0) {
            Quabezo4GSessions.sessionOf(id)?.let {
                QuabezoTraceUtils.i(TAG, "[handleOnlineStatusChanged] devId=$id offline, disconnect session")
                it.disconnect()
            }
        }
    }

    /**
     * 设备属性变化：仅取 `device_battery`，无该属性或解析失败时跳过；
     * 仅 4G 设备的电量会落库、推给已挂接会话并通知订阅方。
     */
    private fun handleDevicePropertyChanged(
        deviceId: Long,
        properties: List<DevicePropertyDTO?>,
    ) {
        if (properties.isEmpty()) {
            QuabezoTraceUtils.i(TAG, "[handleDevicePropertyChanged] devId=$deviceId empty properties, skip")
            return
        }
        // Takes the first property whose key is device_battery. Null entries never match and later
        // duplicates are ignored. A missing key or an unparsable value returns from the method.
        val battery = properties
            .firstOrNull { it?.propertyKey == PROPERTY_KEY_DEVICE_BATTERY }
            ?.propertyValue?.extractBattery() ?: run {
            QuabezoTraceUtils.i(TAG, "[handleDevicePropertyChanged] devId=$deviceId no valid device_battery, skip")
            return
        }
        val id = deviceId.toString()
        // A lookup failure maps to null and falls through to the not-in-storage log at the end.
        // Otherwise the let block ends in a Unit value, so that elvis fires only when no record
        // was found.
        runCatching {
            BoundDeviceStorage.devices().find { QuabezoIds.matches(it.devId, id) }
        }.getOrNull()
            ?.let { device ->
                // 仅 4G 设备同步电量
                if (!device.type.is4G) {
                    QuabezoTraceUtils.i(TAG, "[handleDevicePropertyChanged] devId=$deviceId not 4G, skip battery sync")
                    // These returns sit in inline lambdas, so they leave
                    // handleDevicePropertyChanged itself, not just the block.
                    return
                }
                // The comparison uses the clamped value, so a pushed 120 matches a stored 100 and
                // is skipped.
                if (device.batteryPercent == battery) {
                    QuabezoTraceUtils.i(
                        TAG,
                        "[handleDevicePropertyChanged] devId=$deviceId battery unchanged=$battery, skip notify",
                    )
                    return
                }
                // 先落库，失败则不再下发
                runCatching {
                    BoundDeviceStorage.put(device.copy(batteryPercent = battery))
                }.onFailure {
                    QuabezoTraceUtils.i(TAG, "[handleDevicePropertyChanged] devId=$deviceId persist failed: ${it.message}")
                    return
                }
                QuabezoTraceUtils.i(TAG, "[handleDevicePropertyChanged] devId=$deviceId battery=$battery persisted")
                // 推给已挂接的 4G 会话
                Quabezo4GSessions.sessionOf(id)?.applyRemoteDeviceStatus(
                    JSONObject().put("battery_percent", battery),
                )
                // Listeners run after the session push, and only for 4G records whose battery
                // actually changed and was written.
                listeners.forEach { it(id) }
            }
            ?: QuabezoTraceUtils.i(TAG, "[handleDevicePropertyChanged] devId=$deviceId not in bound storage, skip")
    }

    private const val TAG = "DeviceInfoChangeSync"
    private const val EVENT_DEVICE_UNBOUND = "deviceUnbound"
    private const val EVENT_ONLINE_STATUS_CHANGED = "onlineStatusChanged"
    private const val EVENT_DEVICE_PROPERTY_CHANGED = "devicePropertyChanged"
    private const val PROPERTY_KEY_DEVICE_BATTERY = "device_battery"

    /**
     * 解析电量字符串（去首尾空白），结果限制在 0..100；无法解析为整数时记录日志并返回 `null`。
     */
    private fun String.extractBattery(): Int? {
        // Whitespace is trimmed and only whole integers parse. For example, " 87 " gives 87, "150"
        // is clamped to 100 and "-5" to 0, while "87.5" or "full" give null.
        val value = trim()
        val battery = value.toIntOrNull()
        if (battery == null) {
            QuabezoTraceUtils.i(TAG, "[extractBattery] invalid battery value=$value")
            return null
        }
        return battery.coerceIn(0, 100)
    }
}
