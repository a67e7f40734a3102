/*
 * Immutable note record from a device; fid defaults to zero.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoDeviceNote(
    val noteId: String,
    val relativeTimeMs: Long,
    val content: String,
    val state: Int,
    val noteType: Int,
    val fid: Long = 0L,
)
