package com.obtaren.qwnote.iot.bluetooth

/** 扫描会话类型 */
enum class ScanType {
    /** 长时扫描：需要手动停止 */
    LONG_RUNNING,

    /** 短期扫描：完成后自动停止 */
    TEMPORARY
}
