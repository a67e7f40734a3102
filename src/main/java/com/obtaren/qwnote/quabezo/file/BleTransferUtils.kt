/*
 * Turns a device progress body into a progress sample: a "process" fraction of 0.5 becomes 50,
 * clamped to 0–100, and a negative speed becomes 0.
 */
@file:JvmName("BleTransferKt")

package com.obtaren.qwnote.quabezo.file

import org.json.JSONObject

fun parseBleFileTransferProgress(body: JSONObject): BleFileTransferProgress {
    val percent = (body.optDouble("process", 0.0) * 100).toInt().coerceIn(0, 100)
    val speed = body.optLong("speed", 0L).coerceAtLeast(0L)
    return BleFileTransferProgress(percent, speed)
}
