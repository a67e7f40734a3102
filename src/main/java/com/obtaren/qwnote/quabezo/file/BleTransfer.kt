/*
 * Runs at most one BLE file sync at a time over a QuabezoSession. start and startOfflineAudioMemos
 * claim the single activeTransfer slot under lock and send the sync command. Device messages
 * passed to handleFileProgress, handleRecordFile and handleFileSyncResponse then report progress
 * and results to whoever claimed the slot. releaseTransfer frees the slot only while it still
 * holds that same object, so a result is delivered at most once, and a transfer cleared by cancel
 * or interrupt gets no late callback. Listeners and callbacks are always invoked outside the lock.
 */
package com.obtaren.qwnote.quabezo.file

import com.android.dingersdk.nativeInterface.QuabezoAudioTools
import com.obtaren.qwnote.quabezo.QuabezoErrors
import com.obtaren.qwnote.quabezo.QuabezoRecordType
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.QuabezoSyncedFile
import com.obtaren.qwnote.quabezo.DtIotQuabezoCmd
import com.obtaren.qwnote.quabezo.parseQuabezoEncryptionFlag
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import org.json.JSONException
import org.json.JSONObject

class BleTransfer(private val session: QuabezoSession) {

    companion object {
        private const val TAG = "BleTransfer"
        /**
         * This fid is sent to request the offline memo list and is stamped on every memo record.
         */
        private const val OFFLINE_AUDIO_MEMO_FID = 0L
        /**
         * Timestamps below 10^12 are taken as seconds and scaled to milliseconds; larger ones are
         * kept as milliseconds.
         */
        private const val EPOCH_MILLISECONDS_THRESHOLD = 1_000_000_000_000L
        private const val MILLISECONDS_PER_SECOND = 1_000L
        private const val MESSAGE_NOT_CONNECTED = "session not connected"
        private const val MESSAGE_SEND_COMMAND_FAILED = "SendFileSyncCmd failed"
        private const val MESSAGE_TRANSFER_BUSY = "BLE file transfer busy"
        private const val ERROR_SEND_COMMAND_FAILED = "2"
    }

    private val lock = Any()
    /**
     * While this is non-null, new start requests are rejected with code 1013. It is cleared by a
     * delivered result, cancel, interrupt or close.
     */
    private var activeTransfer: ActiveTransfer? = null

    /**
     * index is 1-based and goes to the device unchanged, while listener callbacks get index - 1.
     * For example, index 3 with count 5 reports index 2 of 5; index 0 is clamped to 0 and count 0
     * to 1.
     */
    fun start(fid: Long, index: Int, count: Int, listener: BleFileTransferListener) {
        val safeIndex = (index - 1).coerceAtLeast(0)
        val safeCount = count.coerceAtLeast(1)
        if (!session.protocolConnected) {
            listener.onFileError(fid, safeIndex, safeCount, QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, MESSAGE_NOT_CONNECTED)
            return
        }
        val transfer = ActiveTransfer.File(fid, safeIndex, safeCount, listener)
        // Check-and-set inside one synchronized block, so two concurrent starts cannot both claim
        // the slot.
        val accepted = synchronized(lock) {
            if (activeTransfer != null) {
                false
            } else {
                activeTransfer = transfer
                true
            }
        }
        if (!accepted) {
            listener.onFileError(fid, safeIndex, safeCount, QuabezoErrors.ERROR_FILE_SYNC_BUSY, MESSAGE_TRANSFER_BUSY)
            return
        }
        // The command is sent outside the lock. A negative msgId frees the slot only if this
        // transfer still owns it, and the error is reported either way.
        val msgId = QuabezoAudioTools.SendFileSyncCmd(fid.toString(), -1, index, count)
        if (msgId < 0) {
            releaseTransfer(transfer)
            listener.onFileError(fid, safeIndex, safeCount, ERROR_SEND_COMMAND_FAILED, MESSAGE_SEND_COMMAND_FAILED)
            return
        }
        QuabezoTraceUtils.i(TAG, "[start] fid=$fid index=$index count=$count msgId=$msgId sn=${session.sn}")
    }

    fun startOfflineAudioMemos(callback: Callback<List<QuabezoSyncedFile>>) {
        if (!session.protocolConnected) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, MESSAGE_NOT_CONNECTED)
            return
        }
        val pending = ActiveTransfer.OfflineAudioMemos(callback)
        val accepted = synchronized(lock) {
            if (activeTransfer != null) false else {
                activeTransfer = pending
                true
            }
        }
        if (!accepted) {
            callback.onException(QuabezoErrors.ERROR_FILE_SYNC_BUSY, MESSAGE_TRANSFER_BUSY)
            return
        }
        // The memo list is requested as a fixed 1-of-1 sync with fid 0. The reply arrives through
        // handleFileSyncResponse, and the list through handleFileProgress with the offline memo
        // type.
        val msgId = QuabezoAudioTools.SendFileSyncCmd(OFFLINE_AUDIO_MEMO_FID.toString(), -1, 1, 1)
        if (msgId < 0) {
            releaseTransfer(pending)
            callback.onException(ERROR_SEND_COMMAND_FAILED, MESSAGE_SEND_COMMAND_FAILED)
            return
        }
        QuabezoTraceUtils.i(TAG, "[startOfflineAudioMemos] msgId=$msgId sn=${session.sn}")
    }

    /**
     * The slot is cleared before the device is told to stop, so any later progress or completion
     * is ignored. The pending listener or callback is never notified; the optional callback
     * reports only the device's answer to the cancel command.
     */
    fun cancel(callback: Callback<Unit>? = null) {
        synchronized(lock) { activeTransfer = null }
        QuabezoTraceUtils.i(TAG, "[cancel] sn=${session.sn}")
        session.sendCommand(
            DtIotQuabezoCmd.FILE_SYNC_CANCEL.cmd,
            JSONObject(),
            object : Callback<JSONObject> {
                override fun onSuccess(t: JSONObject) {
                    callback?.onSuccess(Unit)
                }

                override fun onException(code: String, msg: String) {
                    QuabezoTraceUtils.i(TAG, "[cancel] failed code=$code msg=$msg")
                    callback?.onException(code, msg)
                }
            },
            QuabezoSession.DEFAULT_SUCCESS_CODES,
        )
    }

    /**
     * Returns true when the message was consumed for the current request, and false for empty or
     * invalid JSON, a missing body, or a body that does not match the active transfer.
     */
    fun handleFileProgress(message: String?): Boolean {
        if (message.isNullOrEmpty()) return false
        val root = try {
            JSONObject(message)
        } catch (e: JSONException) {
            QuabezoTraceUtils.i(TAG, "[handleFileProgress] invalid json: ${e.message}")
            return false
        }
        val body = root.optJSONObject("body") ?: return false
        // Offline memo bodies go to their own handler even while a file transfer is active; that
        // handler returns false when no memo request is pending.
        if (root.optInt("type") == QuabezoAudioTools.FILE_TYPE_OFFLINE_MENO) {
            return handleOfflineAudioMemos(body)
        }
        val transfer = synchronized(lock) { activeTransfer as? ActiveTransfer.File } ?: return false
        val fid = body.optLong("fid")
        // A missing fid reads as 0 and is accepted as the active file; only a different positive
        // fid is rejected.
        if (fid > 0 && fid != transfer.fid) return false
        val oggPath = body.optString("oggPath")
        // A non-empty oggPath marks completion; any other body is a progress update and leaves the
        // slot held.
        if (oggPath.isNotEmpty()) {
            // Completion is delivered only if this transfer still owns the slot, so a duplicate
            // message or one arriving after cancel returns false.
            if (!releaseTransfer(transfer)) return false
            // The device reports duration in seconds, which is scaled to milliseconds: 90 becomes
            // 90000.
            val record = QuabezoSyncedFile(
                fid = transfer.fid,
                audioPath = oggPath,
                durationMs = body.optLong("duration") * MILLISECONDS_PER_SECOND,
                // 1 = incognito, 0 = not, -1 = missing or unrecognised value
                isIncognito = when (val incognito = body.opt("isIncognitoMode")) {
                    is Boolean -> if (incognito) 1 else 0
                    is Number -> if (incognito.toInt() == 1) 1 else 0
                    is String -> if (incognito == "1" || incognito.equals("true", ignoreCase = true)) 1 else 0
                    else -> -1
                },
                isEncrypt = parseQuabezoEncryptionFlag(body.opt("isEncrypt")),
            )
            QuabezoTraceUtils.i(TAG, "[handleFileProgress] completed fid=${transfer.fid} path=$oggPath")
            transfer.listener.onFileComplete(transfer.index, transfer.count, record)
        } else {
            val progress = parseBleFileTransferProgress(body)
            transfer.listener.onFileProgress(transfer.fid, transfer.index, transfer.count, progress.percent, progress.speedBytesPerSec)
        }
        return true
    }

    /**
     * This second completion path matches and clears the slot in one synchronized block. It and
     * the oggPath path cannot both complete the same transfer, and a record with another fid
     * returns false.
     */
    fun handleRecordFile(record: QuabezoSyncedFile, isRealtimeStream: Boolean = false): Boolean {
        val transfer = synchronized(lock) {
            (activeTransfer as? ActiveTransfer.File)?.takeIf { it.fid == record.fid }?.also {
                activeTransfer = null
            }
        } ?: return false
        QuabezoTraceUtils.i(TAG, "[handleRecordFile] completed fid=${record.fid} path=${record.audioPath}")
        transfer.listener.onFileComplete(transfer.index, transfer.count, record, isRealtimeStream)
        return true
    }

    fun handleFileSyncResponse(message: String?): Boolean {
        val pending = synchronized(lock) { activeTransfer as? ActiveTransfer.OfflineAudioMemos }
            ?: return false
        val body = message?.let { raw ->
            try {
                JSONObject(raw).optJSONObject("body")
            } catch (e: JSONException) {
                QuabezoTraceUtils.i(TAG, "[handleFileSyncResponse] invalid json: ${e.message}")
                null
            }
        } ?: return false
        // Code 200 means the request was accepted and the list will follow, so the slot stays
        // held. Any other code, including a missing one read as 0, ends the request with an empty
        // list.
        if (body.optInt("code") == 200) return true
        if (releaseTransfer(pending)) {
            QuabezoTraceUtils.i(TAG, "[handleFileSyncResponse] offline memo empty code=${body.optInt("code")}")
            pending.callback.onSuccess(emptyList())
        }
        return true
    }

    /**
     * Drops the pending request without telling the device or the listener.
     */
    fun interrupt() {
        synchronized(lock) { activeTransfer = null }
    }

    fun close() {
        interrupt()
    }

    fun isActive(): Boolean = synchronized(lock) { activeTransfer != null }

    /**
     * Returns null when idle or when an offline memo request holds the slot.
     */
    fun activeFileFid(): Long? = synchronized(lock) {
        (activeTransfer as? ActiveTransfer.File)?.fid
    }

    /**
     * Uses reference identity, because data class equality would also match a different transfer
     * with the same fields.
     */
    private fun releaseTransfer(transfer: ActiveTransfer): Boolean = synchronized(lock) {
        if (activeTransfer !== transfer) return false
        activeTransfer = null
        true
    }

    private fun handleOfflineAudioMemos(json: JSONObject): Boolean {
        val pending = synchronized(lock) { activeTransfer as? ActiveTransfer.OfflineAudioMemos }
            ?: return false
        // Without a list the request stays pending, but the message still counts as handled.
        val list = json.optJSONArray("oggPathList") ?: return true
        val records = buildList(list.length()) {
            for (i in 0 until list.length()) {
                val item = list.optJSONObject(i) ?: continue
                val path = item.optString("oggPath")
                if (path.isBlank()) continue
                // Entries that are not objects or have a blank path are skipped. localIdx defaults
                // to -1, a negative length becomes 0, and a seconds timestamp such as 5000 becomes
                // 5000000.
                add(
                    QuabezoSyncedFile(
                        fid = OFFLINE_AUDIO_MEMO_FID,
                        audioPath = path,
                        durationMs = item.optLong("duration") * MILLISECONDS_PER_SECOND,
                        type = QuabezoRecordType.OFFLINE_AUDIO_MEMO,
                        sourceIndex = item.optInt("index", -1),
                        // Device timestamps may be in seconds or milliseconds
                        createdAtMs = item.optLong("timestamp").let { seconds ->
                            if (seconds <= 0) 0L
                            else if (seconds < EPOCH_MILLISECONDS_THRESHOLD) seconds * MILLISECONDS_PER_SECOND
                            else seconds
                        },
                        sizeBytes = item.optLong("len").coerceAtLeast(0L),
                    ),
                )
            }
        }
        // The records are built before the release; if the slot was cleared meanwhile, the list is
        // dropped and no callback runs.
        if (!releaseTransfer(pending)) return true
        QuabezoTraceUtils.i(TAG, "[handleOfflineMelvaDor] completed count=${records.size}")
        pending.callback.onSuccess(records)
        return true
    }

    /**
     * Each subtype carries what its requester gets back: a File keeps the fid, index, count and
     * listener; an OfflineAudioMemos keeps the list callback.
     */
    sealed class ActiveTransfer {
        data class File(val fid: Long, val index: Int, val count: Int, val listener: BleFileTransferListener) : ActiveTransfer()

        data class OfflineAudioMemos(val callback: Callback<List<QuabezoSyncedFile>>) : ActiveTransfer()
    }
}
