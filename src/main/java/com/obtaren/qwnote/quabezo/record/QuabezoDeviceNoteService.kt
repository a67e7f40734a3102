/*
 * Listens on a Quabezo session for audio-remark messages and turns each valid one into a note on
 * the server, then tells registered listeners about the created note. The constructor registers
 * the message handler and close removes it, so messages are handled only between the two calls.
 * Before createNote is called, each message must pass field validation, a cooldown check, a
 * fid-and-offset dedup and a bound-device lookup. The RPC callbacks update the failure count and
 * cooldown timestamp that later messages read.
 */
package com.obtaren.qwnote.quabezo.record

import android.util.Log
import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.selrovel.idl.service.ResultError
import com.obtaren.qwnote.quabezo.BoundDeviceStorage
import com.obtaren.qwnote.quabezo.QuabezoDeviceNote
import com.obtaren.qwnote.quabezo.QuabezoDeviceNoteListener
import com.obtaren.qwnote.quabezo.QuabezoIds
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.DtIotQuabezoCmd
import com.obtaren.qwnote.quabezo.IotMessage
import com.obtaren.qwnote.quabezo.IotMessageListener
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.client.DeviceNoteIService
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.CreateNoteRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.CreateNoteResultModel
import com.obtaren.qwnote.rpc.RpcHelper
import app.expiry.ExpiredEntryFilter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Handles device note events from the Quabezo session and creates the corresponding notes.
 */
class QuabezoDeviceNoteService internal constructor(
    private val session: QuabezoSession,
    private val noteService: () -> DeviceNoteIService
) {
    /**
     * 连续失败计数（错误码 1000 时递增，成功后清零）
     */
    private var consecutiveFailures: Int = 0

    /**
     * 熔断开始时间戳（毫秒），0 表示未熔断
     */
    private var lastFailureTime: Long = 0

    companion object {
        private const val MAX_CONSECUTIVE_FAILURES = 5
        /**
         * Used as the length of the cooldown after the breaker trips. With five 1000 errors
         * tripping at time t, a message at t+10s is dropped and one at t+31s is sent.
         */
        private const val FAILURE_LOG_RATE_LIMIT = 30000L // 30秒
    }

    /**
     * Being a set, adding the same listener twice still gives a single callback.
     */
    private val listeners = CopyOnWriteArraySet<QuabezoDeviceNoteListener>()
    /**
     * Maps a "fid_offset" key to the time it was first seen, in milliseconds.
     */
    private val dedupCache = ConcurrentHashMap<String, Long>()

    /**
     * Kept in a field so that close removes the same listener instance the init block added.
     */
    private val messageListener = IotMessageListener(::onMessage)

    init {
        session.addMessageListener(messageListener)
    }

    fun addListener(listener: QuabezoDeviceNoteListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: QuabezoDeviceNoteListener) {
        listeners.remove(listener)
    }

    /**
     * Stop listening to device note messages and clear listeners.
     */
    fun close() {
        session.removeMessageListener(messageListener)
        listeners.clear()
        dedupCache.clear()
    }

    private fun onMessage(message: IotMessage) {
        // Only AUDIO_REMARK_SEND messages are handled; all other commands are ignored without any
        // effect.
        if (message.cmd != DtIotQuabezoCmd.AUDIO_REMARK_SEND.cmd) return
        val body = message.body ?: return
        if (!body.has("fid") || !body.has("ts") || !body.has("type")) return
        val recordFid = body.optLong("fid")
        val offsetTimeSeconds = body.optLong("ts")
        // A missing or non-positive fid, or a negative offset, drops the message. An offset of 0
        // is accepted.
        if (recordFid <= 0 || offsetTimeSeconds < 0) return

        val now = System.currentTimeMillis()
        // The cooldown is only cleared by a success, and consecutiveFailures stays at 5 or more.
        // Once the window ends, the first message is sent, and one more 1000 error sets the
        // cooldown again.
        if (lastFailureTime > 0 && now - lastFailureTime < FAILURE_LOG_RATE_LIMIT) {
            return
        }

        val key = "${recordFid}_${offsetTimeSeconds}"
        // The key is stored before the device checks, so if the device lookup fails, a repeat of
        // the same fid and offset is still dropped until the entry is pruned.
        if (dedupCache.putIfAbsent(key, now) != null) return
        // Expired entries are pruned only when a new key is added.
        dedupCache.entries.removeAll(ExpiredEntryFilter(now))

        val boundDevice = BoundDeviceStorage.devices().firstOrNull {
            QuabezoIds.matches(session.deviceId, it.devId)
        }
        // session.deviceId must parse as a Long and be positive, or the message is dropped.
        val deviceId = session.deviceId.toLongOrNull() ?: return
        if (deviceId <= 0) return
        if (boundDevice == null || boundDevice.accountType < 0 || boundDevice.accountId.isBlank()) return

        val request = CreateNoteRequestModel().apply {
            accountType = boundDevice.accountType
            accountId = boundDevice.accountId
            this.deviceId = deviceId
            fid = recordFid
            noteTime = System.currentTimeMillis()
            noteType = 0
            contentType = 0
            content = null
            // Converts the offset from seconds to milliseconds; for example, ts 12 gives 12000.
            relativeTime = offsetTimeSeconds.times(1000L)
            requestId = RpcHelper.buildRequestId()
        }

        // The service is fetched on every message rather than held, so the supplier decides which
        // instance is used.
        val service = noteService()
        service.createNote(request, object : RpcRequestHandler<CreateNoteResultModel>() {
            override fun onLoadSuccess(result: CreateNoteResultModel?) {
                // The breaker is reset before the null check, so even a success with no note
                // clears it.
                consecutiveFailures = 0
                lastFailureTime = 0
                val note = result?.note ?: return
                // relativeTime falls back from the server value to the request value, and then to
                // 0.
                val deviceNote = QuabezoDeviceNote(
                    note.noteId.orEmpty(),
                    note.relativeTime ?: request.relativeTime ?: 0L,
                    note.content.orEmpty(),
                    note.state ?: 0,
                    note.noteType ?: 0,
                    recordFid
                )
                if (deviceNote.noteId.isBlank()) return
                // CopyOnWriteArraySet iterates over a snapshot, so a listener can remove itself
                // during this callback.
                listeners.forEach { listener ->
                    listener.onDeviceNoteCreated(deviceNote)
                }
            }

            override fun onException(code: String, reason: String, throwable: Throwable?) {
                val resultError = ResultError(code, reason)
                // Only code 1000 counts toward the breaker; other errors are just logged and leave
                // the count unchanged.
                if (resultError.code == "1000") {
                    consecutiveFailures++
                    if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
                        lastFailureTime = System.currentTimeMillis()
                    }
                }
                Log.e(
                    "QuabezoDeviceNote",
                    "[createNote] failed code=${resultError.code.orEmpty()} message=${resultError.reason.orEmpty()}"
                )
            }
        })
    }
}
