/*
 * Immutable record tying a device's fid and file name to its local path, duration, encryption and
 * smart-clip flags.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoClipSource(
    val deviceId: String,
    val fid: Long,
    val fileName: String,
    val localPath: String,
    val durationMs: Long,
    val isEncrypt: Boolean,
    val isSmartClipped: Boolean
)
