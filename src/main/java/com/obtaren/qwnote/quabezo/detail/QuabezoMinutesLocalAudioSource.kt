/*
 * Looks up a locally stored audio file by task UUID off the caller's thread and maps it into the
 * detail model, passing null when the lookup finds nothing. The callback runs on the executor
 * thread. By default all instances share one single-thread executor, so lookups run one at a time
 * in submission order.
 */
package com.obtaren.qwnote.quabezo.detail

import com.obtaren.qwnote.quabezo.Quabezo
import com.obtaren.qwnote.paas.detail.data.MinutesLocalAudioCallback
import com.obtaren.qwnote.paas.detail.data.MinutesLocalAudioSource
import com.obtaren.qwnote.paas.detail.model.MinutesLocalAudio
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class QuabezoMinutesLocalAudioSource(
    private val quabezo: Quabezo,
    private val executor: Executor = QUERY_EXECUTOR
) : MinutesLocalAudioSource {
    override fun findByTaskUuid(taskUuid: String, callback: MinutesLocalAudioCallback) {
        executor.execute {
            val localAudio = quabezo.localFileByTaskUuid(taskUuid)?.let { file ->
                MinutesLocalAudio(
                    taskUuid = taskUuid,
                    filePath = file.path,
                    sizeBytes = file.sizeBytes,
                    deviceId = file.deviceId,
                    fileId = file.fileId,
                    fid = file.fid,
                    accountType = file.accountType,
                    accountId = file.accountId,
                    isEncrypted = file.isEncrypted
                )
            }
            callback.onResult(localAudio)
        }
    }

    private companion object {
        /**
         * Held in the companion, so this one thread is shared by every instance that keeps the
         * default executor.
         */
        private val QUERY_EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
