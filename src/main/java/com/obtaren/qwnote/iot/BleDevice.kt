package com.obtaren.qwnote.iot

// BLE 扫描到的设备快照。
data class BleDevice(
    val sn: String,
    val devId: String,
    val devServId: String,
    val mac: String,
    val rssi: Int,
    val name: String
)
