package com.obtaren.qwnote.sdk.openapi

/**
 * 设备默认录音/拾音模式。
 */
data class QNAudioSourceInfo(
    val defaultAudioSource: Int,
    val oneShotAudioSource: Int,
)
