/*
 * Handles the dedicated unbind push on the same stream under a different object type. Each item's
 * positive device id is turned into a string and passed to DeviceUnbindCoordinator.handleUnbound,
 * with a source tag for the logs.
 */
package com.obtaren.qwnote.quabezo.sync

import com.alibaba.wukong.sync.SyncAck
import com.alibaba.wukong.sync.SyncDataHandler
import com.alibaba.wukong.sync.SyncType
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.DeviceUnbindEventPushModel
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

/**
 * A 同步：设备解绑事件。
 *
 * 另一路来源为 [DeviceInfoChangeSync] 的 deviceUnbound eventType；
 * 两路事件均委托 [DeviceUnbindCoordinator.handleUnbound]。
 */
internal object DeviceUnbindSync : SyncDataHandler<DeviceUnbindEventPushModel>(
    SyncType.SYNC_A,
    /* streamId = */ "lippi.device",
    /* objectType = */ 960001,
    DeviceUnbindEventPushModel::class.java,
) {

    /**
     * The body only logs. Calling it forces this object, and its superclass constructor with the
     * stream arguments, to initialize.
     */
    fun ensureRegistered() {
        QuabezoTraceUtils.i(TAG, "[ensureRegistered] streamId=lippi.device objectType=960001")
    }

    override fun onReceived(
        data: List<DeviceUnbindEventPushModel>?,
        ack: SyncAck?,
    ) {
        try {
            // return@forEach skips just the invalid item, so an id such as 0 or null does not stop
            // the rest of the batch.
            data.orEmpty().filterNotNull().forEach { dto ->
                val deviceId = dto.deviceId?.takeIf { it > 0 }
                if (deviceId == null) {
                    QuabezoTraceUtils.i(TAG, "[onReceived] invalid deviceId, skip")
                    return@forEach
                }
                DeviceUnbindCoordinator.handleUnbound(
                    deviceId = deviceId.toString(),
                    source = "deviceUnbind/960001",
                )
            }
        } finally {
            // This sits in finally, so detach() on ack is called even if handling throws partway
            // through the batch.
            ack?.detach()
        }
    }

    private const val TAG = "DeviceUnbindSync"
}
