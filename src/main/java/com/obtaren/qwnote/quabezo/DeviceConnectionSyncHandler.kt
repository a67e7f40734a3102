/*
 * Hands each non-null DeviceConnectionEventPushModel in a pushed batch to onEvent, in list order;
 * a null batch counts as empty.
 */
package com.obtaren.qwnote.quabezo

import com.alibaba.wukong.sync.SyncAck
import com.alibaba.wukong.sync.SyncDataHandler
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.DeviceConnectionEventPushModel

internal class DeviceConnectionSyncHandler(
    private val onEvent: (DeviceConnectionEventPushModel) -> Unit
) : SyncDataHandler<DeviceConnectionEventPushModel>(
    "lippi.device",
    960_000,
    DeviceConnectionEventPushModel::class.java
) {
    override fun onReceived(data: List<DeviceConnectionEventPushModel>?, ack: SyncAck?) {
        try {
            data.orEmpty()
                .filterNotNull()
                .forEach(onEvent)
        } finally {
            // Inside finally, so detach() is called on ack even when onEvent throws; a null ack is
            // skipped.
            ack?.detach()
        }
    }
}
