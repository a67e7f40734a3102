/*
 * Implementations hand the found audio, or null, to MinutesLocalAudioCallback.
 */
package com.obtaren.qwnote.paas.detail.data

/**
 * 本地音频查询入口。
 *
 * 按 taskUuid 返回本地音频，
 * 不在这里触发下载。
 */
interface MinutesLocalAudioSource {
    fun findByTaskUuid(
        taskUuid: String,
        callback: MinutesLocalAudioCallback
    )
}
