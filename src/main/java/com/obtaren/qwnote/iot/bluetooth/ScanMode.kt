package com.obtaren.qwnote.iot.bluetooth

/**
 * 扫描回调模式
 */
sealed class ScanMode {
    /** 目标设备扫描：按 SN 过滤，找到即回调并结束 */
    class Targeted(
        val targetSn: String,
        val callback: ScanCallback,
    ) : ScanMode()

    /** 增量新增扫描：回调每个新发现的设备 */
    class Incremental(
        val callback: ScanCallback,
    ) : ScanMode()

    /** 长时扫描：按固定间隔发送当前所有存活设备 */
    class Periodic(
        val intervalMs: Long,
        val callback: BatchScanCallback,
    ) : ScanMode()
}
