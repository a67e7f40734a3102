/*
 * Fake in-memory local audio source keyed by taskUuid. It starts from the initial map and changes
 * through put and remove.
 */
package com.obtaren.qwnote.paas.detail.data

import com.obtaren.qwnote.paas.detail.model.MinutesLocalAudio
import java.util.concurrent.ConcurrentHashMap

/**
 * 测试/集成骨架用的本地音频假数据源。
 */
class MockMinutesLocalAudioSource(
    initial: Map<String, MinutesLocalAudio> = emptyMap()
) : MinutesLocalAudioSource {

    /**
     * This copies the initial map, so later changes to the caller's map are not seen. The
     * concurrent map allows calls from different threads.
     */
    private val audioByTaskUuid = ConcurrentHashMap<String, MinutesLocalAudio>(initial)

    override fun findByTaskUuid(
        taskUuid: String,
        callback: MinutesLocalAudioCallback
    ) {
        // Answers synchronously on the caller's thread, with null for an unknown taskUuid.
        callback.onResult(audioByTaskUuid[taskUuid])
    }

    fun put(audio: MinutesLocalAudio) {
        // A second put with the same taskUuid replaces the earlier audio.
        audioByTaskUuid[audio.taskUuid] = audio
    }

    fun remove(taskUuid: String) {
        audioByTaskUuid.remove(taskUuid)
    }
}
