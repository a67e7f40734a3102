/*
 * Holds one parsed progress sample: a percent and a speed in bytes per second.
 */
package com.obtaren.qwnote.quabezo.file

data class BleFileTransferProgress(
    val percent: Int,
    val speedBytesPerSec: Long,
)
