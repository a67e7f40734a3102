package com.obtaren.qwnote.quabezo

/**
 * Quabezo 错误码常量。
 *
 * 1xxx 表示设备或连接链路错误，2xxx 表示账号或 OTA 错误。
 */
internal object QuabezoErrors {
    /** 设备已被其他账号绑定。 */
    const val ERROR_DEVICE_BOUND_BY_OTHER = "1001"
    /** 设备已经绑定。 */
    const val ERROR_DEVICE_ALREADY_BOUND = "1002"
    /** 蓝牙未开启。 */
    const val ERROR_BLUETOOTH_DISABLED = "1003"
    /** 设备连接被阻止。 */
    const val ERROR_DEVICE_CONNECTION_BLOCKED = "1004"
    /** 设备连接已取消。 */
    const val ERROR_DEVICE_CONNECTION_CANCELLED = "1005"
    /** 跳过了设备自动连接。 */
    const val ERROR_DEVICE_AUTO_CONNECT_SKIPPED = "1006"
    /** 设备未绑定。 */
    const val ERROR_DEVICE_NOT_BOUND = "1007"
    /** 缺少蓝牙权限。 */
    const val ERROR_BLUETOOTH_PERMISSION_DENIED = "1008"
    /** 会议纪要正在生成中。 */
    const val ERROR_MINUTES_GENERATION_IN_PROGRESS = "1009"
    /** 不支持实时转写。 */
    const val ERROR_REALTIME_TRANSCRIPTION_UNSUPPORTED = "1010"
    /** 不支持语音记录 ASR。 */
    const val ERROR_AUDIO_MEMO_ASR_UNSUPPORTED = "1011"
    /** 设备未连接。 */
    const val ERROR_DEVICE_NOT_CONNECTED = "1012"
    /** 文件同步正忙。 */
    const val ERROR_FILE_SYNC_BUSY = "1013"
    /** 文件不存在。 */
    const val ERROR_FILE_NOT_FOUND = "1014"
    /** 参数无效。 */
    const val ERROR_INVALID_ARGUMENT = "1015"
    /** 本地文件正忙。 */
    const val ERROR_LOCAL_FILE_BUSY = "1016"
    /** 本地文件读写失败。 */
    const val ERROR_LOCAL_FILE_IO = "1017"
    /** 设备身份不匹配。 */
    const val ERROR_DEVICE_IDENTITY_MISMATCH = "1018"

    /** 未登录。 */
    const val ERROR_NOT_LOGGED_IN = "2002"
    /** OTA 已取消。 */
    const val ERROR_OTA_CANCELLED = "2003"
    /** OTA 版本未知。 */
    const val ERROR_OTA_VERSION_UNKNOWN = "2004"
    /** OTA 失败。 */
    const val ERROR_OTA_FAILED = "2005"
    /** 设备已经是最新版本。 */
    const val ERROR_OTA_ALREADY_LATEST = "2009"
}
