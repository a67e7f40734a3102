/*
 * Maps recorder task enums to server values, parses encryption flags, and picks a bound device by
 * serial and advertised device ID.
 */
package com.obtaren.qwnote.quabezo

const val ACCOUNT_TYPE_UNKNOWN: Int = -1

const val QUABEZO_DEVICE_CONNECTION_STATUS_DISABLED: Int = 3

/**
 * 录音笔任务动作对应的服务端字符串。
 */
fun QuabezoDeviceTaskAction.toServerAction(): String {
    return when (this) {
        QuabezoDeviceTaskAction.START -> "start"

        QuabezoDeviceTaskAction.STOP -> "stop"

        QuabezoDeviceTaskAction.PAUSE -> "pause"

        QuabezoDeviceTaskAction.RESUME -> "resume"

        QuabezoDeviceTaskAction.HOLD -> "hold"

        QuabezoDeviceTaskAction.UNHOLD -> "unhold"
    }
}

/**
 * 录音笔任务类型对应的服务端数值。
 */
fun QuabezoDeviceTaskType.toServerInt(): Int {
    return when (this) {
        QuabezoDeviceTaskType.RECORD -> 0

        QuabezoDeviceTaskType.RTC_TRANSLATE -> 7
    }
}

/**
 * 解析加密标记：1 表示是，0 表示否，无法识别时返回 -1。
 */
fun parseQuabezoEncryptionFlag(value: Any?): Int {
    // Only 0, 1, their string forms and true or false in any case are recognized; 2, "yes" or null
    // give -1.
    return when (value) {
        is Boolean -> if (value) 1 else 0

        is Number -> when (value.toInt()) {
            0 -> 0
            1 -> 1
            else -> -1
        }

        is String -> when {
            value == "1" -> 1
            value.equals("true", ignoreCase = true) -> 1
            value == "0" -> 0
            value.equals("false", ignoreCase = true) -> 0
            else -> -1
        }

        else -> -1
    }
}

/**
 * 先按序列号筛选已绑定设备；若广播的设备 ID 为已绑定状态，再按设备 ID 匹配，否则取第一个。
 */
fun findMatchingBoundDevice(
    sn: String,
    advertisedDeviceId: String?,
    boundDevices: List<BoundDevice>,
): BoundDevice? {
    // Candidates keep list order, so the first serial match wins; none yields null.
    val namedCandidates = boundDevices.filter { QuabezoIds.matchesSn(sn, it.sn) }
    // An advertised ID that is not bound is ignored, so only the serial decides.
    if (!QuabezoIds.isBound(advertisedDeviceId)) {
        return namedCandidates.firstOrNull()
    }
    // Here the device ID must also match, otherwise null even when serial candidates exist.
    return namedCandidates.firstOrNull { QuabezoIds.matches(advertisedDeviceId ?: "", it.devId) }
}
