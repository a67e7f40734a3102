/*
 * Transfer link, BLE or WIFI; QuabezoFileSyncState.EMPTY carries null instead.
 */
package com.obtaren.qwnote.quabezo

/**
 * 文件传输链路类型。
 */
enum class QuabezoFileTransferMode {
    BLE,
    WIFI,
}
