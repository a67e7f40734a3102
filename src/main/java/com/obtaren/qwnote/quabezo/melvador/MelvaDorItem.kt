/*
 * Immutable view of one audio memo; only id, content and creation time are required, and
 * conversation type defaults to MEMO.
 */
package com.obtaren.qwnote.quabezo.melvador

data class MelvaDorItem(
    val melvaDorId: String,
    val content: String,
    val createdAtMs: Long,
    val audioPath: String = "",
    val audioUrl: String = "",
    val durationMs: Long = 0L,
    val deviceId: String = "",
    val conversationType: AudioConversationType = AudioConversationType.MEMO,
    val title: String = "",
    val jumpUrl: String = ""
)
