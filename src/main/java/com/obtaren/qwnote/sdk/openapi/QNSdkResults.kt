/*
 * Holds the SDK's error codes as String constants, grouped by the section comments. Compare them
 * with string equality, not as numbers; each const val is inlined where used, so changing a value
 * needs callers rebuilt.
 */
package com.obtaren.qwnote.sdk.openapi

object QNSdkResults {

    // 设备绑定

    const val ERROR_DEVICE_BOUND_BY_OTHER = "1001"
    const val ERROR_DEVICE_ALREADY_BOUND = "1002"

    // 蓝牙相关

    const val ERROR_BLUETOOTH_DISABLED = "1003"
    const val ERROR_DEVICE_CONNECTION_BLOCKED = "1004"
    const val ERROR_DEVICE_CONNECTION_CANCELLED = "1005"
    const val ERROR_BLUETOOTH_PERMISSION_DENIED = "1008"
    /**
     * Codes follow topic order rather than numeric order, so 1007 comes after 1008.
     */
    const val ERROR_DEVICE_NOT_BOUND = "1007"

    // AI 会议纪要生成

    const val ERROR_MINUTES_GENERATION_IN_PROGRESS = "1009"

    // 已连接设备：设备未连接 / 正在同步文件 / 文件不存在 / 参数非法 / 本地文件占用 / 本地文件读写

    const val ERROR_DEVICE_NOT_CONNECTED = "1012"
    const val ERROR_FILE_SYNC_BUSY = "1013"
    const val ERROR_FILE_NOT_FOUND = "1014"
    const val ERROR_INVALID_ARGUMENT = "1015"
    const val ERROR_LOCAL_FILE_BUSY = "1016"
    const val ERROR_LOCAL_FILE_IO = "1017"

    // 登录态

    const val ERROR_NOT_LOGGED_IN = "2002"

    // OTA

    const val ERROR_OTA_CANCELLED = "2003"
    const val ERROR_OTA_VERSION_UNKNOWN = "2004"
    const val ERROR_OTA_FAILED = "2005"
    /**
     * Values are not contiguous (2005 then 2009), so don't infer codes from neighbours.
     */
    const val ERROR_OTA_ALREADY_LATEST = "2009"
}
