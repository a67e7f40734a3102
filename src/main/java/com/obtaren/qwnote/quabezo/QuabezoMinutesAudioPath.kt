package com.obtaren.qwnote.quabezo

/**
 * 某个 minutes id 对应的音频与 doa 路径。
 */
data class QuabezoMinutesAudioPath(
    val minutesId: String,
    val path: String,
    val audioPath: String,
    val doaPath: String,
)
