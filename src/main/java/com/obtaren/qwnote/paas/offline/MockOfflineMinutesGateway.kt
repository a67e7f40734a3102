/*
 * Answers the gateway calls synchronously, on the caller's thread, from a file-backed mock cache
 * instead of a server. Ids are derived deterministically from the idempotency key, so repeating a
 * call with the same key yields the same fileId, task uuid and minutes id. createUpload only
 * checks the source and returns a target naming the cache's audio path for that fileId.
 * createMinutes expects non-empty audio at that path and records it. queryMinutes then looks the
 * record up by server task id.
 */
package com.obtaren.qwnote.paas.offline

import com.obtaren.qwnote.paas.mock.MockAudioDurationReader
import com.obtaren.qwnote.paas.mock.MockMinutesServerCache
import com.obtaren.qwnote.paas.mock.MockMinutesServerRecord
import com.obtaren.qwnote.rpc.upload.OssUploadTarget
import java.io.File
import java.util.UUID

/**
 * Offline gateway that simulates uploads and minutes creation against a
 * local mock minutes server cache.
 */
class MockOfflineMinutesGateway(rootDir: File) : OfflineMinutesGateway {
    private val cache = MockMinutesServerCache(rootDir)

    override fun createUpload(
        request: OfflineMinutesRequest,
        idempotencyKey: String,
        checksum: String,
        callback: OfflineGatewayCallback<OfflineUploadAuthorization>
    ) {
        val source = File(request.audioPath)
        if (!source.isFile) {
            callback.onFailure(ERROR_FILE_MISSING, "mock upload source missing")
            return
        }
        // The same idempotency key always maps to the same fileId, and therefore to the same cache
        // audio path.
        val fileId = deriveId("file", idempotencyKey)
        val target = cache.audioFile(fileId)
        val uploadTarget = OssUploadTarget(
            endpoint = "mock://oss",
            bucket = "mock",
            objectName = target.absolutePath,
            accessKeyId = "mock",
            accessKeySecret = "mock",
            securityToken = "mock-auth-$fileId",
            expiresAtMs = Long.MAX_VALUE
        )
        callback.onSuccess(OfflineUploadAuthorization(
            fileId = fileId,
            target = uploadTarget
        ))
    }

    override fun createMinutes(
        fileId: String,
        request: OfflineMinutesRequest,
        idempotencyKey: String,
        callback: OfflineGatewayCallback<OfflineMinutesReceipt>
    ) {
        if (fileId.isEmpty()) {
            callback.onFailure(ERROR_FILE_ID, "mock fileId is empty")
            return
        }
        val serverTaskId = deriveId("task", idempotencyKey)
        val minutesId = deriveId("minutes", idempotencyKey)
        val resultUrl = "mock://offline-minutes/$minutesId"
        val audioFile = cache.audioFile(fileId)
        // createUpload never writes this file, so audio must have been uploaded to its target
        // before this call succeeds.
        if (!audioFile.isFile || audioFile.length() <= 0L) {
            callback.onFailure(ERROR_FILE_MISSING, "mock uploaded audio missing")
            return
        }
        // The duration read from the audio is used when it is positive. Otherwise the request
        // value is used, clamped at zero, so a reader result of null with a request of -5 gives 0.
        val durationMs = (MockAudioDurationReader.readDurationMs(audioFile)?.takeIf { it > 0L }
            ?: request.durationMs.coerceAtLeast(0L))
        val fallbackTitle = File(request.audioPath).nameWithoutExtension
        val taskId = derivePositiveLong("task-id", idempotencyKey)
        val recording = MockMinutesServerRecord(
            taskId = taskId,
            taskUuid = minutesId,
            serverTaskId = serverTaskId,
            fileId = fileId,
            sourceId = if (request.deviceId.isNotEmpty() && request.fid > 0L) SOURCE_HARDWARE else SOURCE_FILE_UPLOAD,
            title = request.options.attributes[ATTRIBUTE_TITLE]
                ?.takeIf { it.isNotBlank() }
                ?: fallbackTitle.takeIf { it.isNotBlank() }
                ?: if (request.fid > 0L) "A1 录音 ${request.fid}" else "本地录音",
            deviceId = request.deviceId,
            fid = request.fid,
            durationMs = durationMs,
            sizeBytes = audioFile.length(),
            createdAtMs = System.currentTimeMillis(),
            serverLocalUrl = audioFile.absolutePath
        )
        if (!cache.upsert(recording)) {
            callback.onFailure(ERROR_CACHE, "mock minutes cache unavailable")
            return
        }
        callback.onSuccess(OfflineMinutesReceipt(serverTaskId, false, minutesId, resultUrl))
    }

    override fun queryMinutes(
        serverTaskId: String,
        callback: OfflineGatewayCallback<OfflineMinutesQueryResult>
    ) {
        val recording = cache.findByServerTaskId(serverTaskId)
        if (recording == null) {
            callback.onFailure(ERROR_TASK_MISSING, "mock minutes task missing")
            return
        }
        callback.onSuccess(OfflineMinutesQueryResult(
            processing = false,
            minutesId = recording.taskUuid,
            resultUrl = "mock://offline-minutes/${recording.taskUuid}"
        ))
    }

    private companion object {
        const val SOURCE_FILE_UPLOAD = "file_upload"
        const val SOURCE_HARDWARE = "dd_hardware"
        const val ERROR_FILE_MISSING = "mock_file_missing"
        const val ERROR_FILE_ID = "mock_file_id"
        const val ERROR_CACHE = "mock_cache_unavailable"
        const val ERROR_TASK_MISSING = "mock_task_missing"
        const val ATTRIBUTE_TITLE = "title"

        /**
         * Builds a name-based UUID from "kind:key" and prefixes it with kind. Equal inputs always
         * give equal ids, and different kinds give unrelated ids for one key, so "file" and "task"
         * never collide.
         */
        fun deriveId(kind: String, key: String): String {
            return "$kind-${UUID.nameUUIDFromBytes("$kind:$key".toByteArray(Charsets.UTF_8))}"
        }

        /**
         * Takes the upper 64 bits of the name-based UUID and clears the sign bit with
         * Long.MAX_VALUE, giving 0..Long.MAX_VALUE. coerceAtLeast then turns 0 into 1, so the
         * result is always positive.
         */
        fun derivePositiveLong(kind: String, key: String): Long {
            return UUID.nameUUIDFromBytes("$kind:$key".toByteArray(Charsets.UTF_8))
                .mostSignificantBits
                .and(Long.MAX_VALUE)
                .coerceAtLeast(1L)
        }
    }
}
