/*
 * Logs the device's answer to a named recording command, tagged with the session's device and task
 * ids; neither outcome changes session state.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

/**
 * 设备录音命令回调
 *
 * 记录设备录音命令的应答或失败日志。
 */
internal class DeviceRecordPauseCallback(
    private val session: Quabezo4GBoundRealtimeMinutesSession,
    private val commandName: String,
) : Callback<Unit> {
    override fun onSuccess(t: Unit) {
        QuabezoTraceUtils.i(
            "Dinger4GBoundSession",
            "[4GBoundSession][4G][deviceRecordCommand] $commandName ack " +
                "deviceId=${session.deviceId} taskId=${session.taskId}",
        )
    }

    /**
     * Failures are only logged with their code and message; the command is not retried and the
     * session is not notified.
     */
    override fun onException(code: String, msg: String) {
        QuabezoTraceUtils.i(
            "Dinger4GBoundSession",
            "[4GBoundSession][4G][deviceRecordCommand] $commandName failed " +
                "deviceId=${session.deviceId} taskId=${session.taskId} code=$code msg=$msg",
        )
    }
}
