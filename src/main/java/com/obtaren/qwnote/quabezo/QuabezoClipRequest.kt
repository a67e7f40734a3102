/*
 * Immutable value holding a device id, fid, file name and smart-clip flag.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoClipRequest(
    val deviceId: String,
    val fid: Long,
    val fileName: String,
    val isSmartClipped: Boolean
)
