/*
 * Exposes a connected device's files for listing, syncing and deletion, and controls which file
 * partition the device serves, chosen by device role. Sync, transfer and listener calls are
 * forwarded to a QuabezoDeviceFileSyncService created with this instance. File-list reads go
 * through a lazily built QuabezoDeviceFileListReader, which is shared with that sync service.
 * Partition switching is a small state machine guarded by this object's monitor: selectPartition
 * or advancePartition record a pendingSwitch, and startSwitch asks the session to switch the
 * master ear and arms a timeout. The switch is then resolved by handlePartitionChanged, the
 * timeout or cancellation. While a switch runs, and until the partition is confirmed again,
 * currentPartition returns null.
 */
package com.obtaren.qwnote.quabezo.file

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.quabezo.BatchSyncListener
import com.obtaren.qwnote.quabezo.QuabezoDeviceFile
import com.obtaren.qwnote.quabezo.QuabezoDeviceFilePage
import com.obtaren.qwnote.quabezo.QuabezoDeviceStatus
import com.obtaren.qwnote.quabezo.QuabezoDeviceType
import com.obtaren.qwnote.quabezo.QuabezoErrors
import com.obtaren.qwnote.quabezo.QuabezoFileSyncEventListener
import com.obtaren.qwnote.quabezo.QuabezoFileSyncSource
import com.obtaren.qwnote.quabezo.QuabezoFileSyncState
import com.obtaren.qwnote.quabezo.QuabezoFileSyncStateListener
import com.obtaren.qwnote.quabezo.QuabezoFileTransferMode
import com.obtaren.qwnote.quabezo.QuabezoRecordingStatus
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.QuabezoSyncedFile
import com.obtaren.qwnote.quabezo.DtIotQuabezoCmd
import com.obtaren.qwnote.quabezo.WifiTransferListener
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import org.json.JSONObject

internal class QuabezoDeviceFileService(
    context: Context,
    val session: QuabezoSession,
    fileService: QuabezoFileServiceImpl,
    deviceTypeProvider: () -> QuabezoDeviceType?,
    onLocalFileReady: (QuabezoSyncedFile) -> Unit,
    isOtaActive: () -> Boolean = { false },
) {
    // One partition switch request. finishSwitch matches it by reference identity, so replies or
    // timeouts from an older request never complete a newer one. It holds its timeout Runnable so
    // that Runnable can be removed from the handler when the request finishes.
    class Switch(val target: QuabezoFilePartition, val callback: Callback<Boolean>) {
        var timeoutTask: Runnable? = null
    }

    companion object {
        /**
         * Error code for three cases: the partition changed underneath a caller, the file source
         * is unavailable, or a switch was cancelled.
         */
        const val ERROR_SOURCE_CHANGED = "quabezo_file_source_changed"
    }

    // Set by close. After that, currentPartition returns null and deleteFile and runWhenIdle fail
    // with 1012.
    @Volatile
    private var closed = false
    // True from startSwitch until finishSwitch. handlePartitionChanged uses it to tell an expected
    // partition change from an unexpected one.
    @Volatile
    private var switching = false
    // Set when a switch starts, and finishSwitch leaves it set. It is cleared only when
    // handlePartitionChanged sees a different partition, or when preparePartition gets a fresh
    // status while the service is neither closed nor switching.
    private var partitionUnconfirmed = false
    // At most one switch is in flight. While this is non-null, selectPartition and
    // advancePartition reject new requests.
    private var pendingSwitch: Switch? = null
    // Last partition value seen, so handlePartitionChanged reacts only to real changes.
    private var lastPartition: QuabezoFilePartition? = null
    // Computed once, on first access, from the device type at that moment. An unknown type falls
    // back to OTHER.
    val partitions: List<QuabezoFilePartition> by lazy {
        (deviceTypeProvider() ?: QuabezoDeviceType.OTHER).filePartitions
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    // The Lazy itself is passed to the sync service, not its value, so the reader is built only
    // when either side first uses it.
    private val fileListReader = lazy {
        QuabezoDeviceFileListReader(
            session,
            this,
            FileAutoSyncBlacklistAction(this, fileService),
            LocalFilesByFidAction(this, fileService),
        )
    }
    // The account id is read once here and stays fixed for the life of this service.
    private val syncService = QuabezoDeviceFileSyncService(
        context,
        session,
        fileService,
        deviceTypeProvider,
        onLocalFileReady,
        this,
        fileListReader,
        AccountService.getInstance().currentAccountId(),
        isOtaActive,
    )
    fun prepareForUnbind() = syncService.prepareForUnbind()
    fun addFileTransferListener(listener: BatchSyncListener) = syncService.addFileTransferListener(listener)
    fun removeFileTransferListener(listener: BatchSyncListener) = syncService.removeFileTransferListener(listener)
    fun addFileSyncEventListener(listener: QuabezoFileSyncEventListener) = syncService.addFileSyncEventListener(listener)
    fun removeFileSyncEventListener(listener: QuabezoFileSyncEventListener) = syncService.removeFileSyncEventListener(listener)
    fun addFileSyncStateListener(listener: QuabezoFileSyncStateListener) = syncService.addFileSyncStateListener(listener)
    fun removeFileSyncStateListener(listener: QuabezoFileSyncStateListener) = syncService.removeFileSyncStateListener(listener)
    fun fileSyncState(): QuabezoFileSyncState = syncService.fileSyncState()
    fun syncFilesByFids(
        fids: List<Long>,
        mode: QuabezoFileTransferMode,
        listener: BatchSyncListener?,
        source: QuabezoFileSyncSource = QuabezoFileSyncSource.MANUAL,
    ) = syncService.syncFilesByFids(fids, mode, listener, source)
    fun addWifiObserver(listener: WifiTransferListener) = syncService.addWifiObserver(listener)
    fun removeWifiObserver(listener: WifiTransferListener) = syncService.removeWifiObserver(listener)
    fun startSync(
        mode: QuabezoFileTransferMode = QuabezoFileTransferMode.BLE,
        listener: BatchSyncListener?,
        source: QuabezoFileSyncSource = QuabezoFileSyncSource.AUTOMATIC,
    ) = syncService.startSync(mode, listener, source)
    fun skipCurrentFile() = syncService.skipCurrentFile()
    fun cancelSync(fid: Long) = syncService.cancelSync(fid)
    fun cancelSync(callback: Callback<Unit>? = null) = syncService.cancelSync(callback)
    fun cancelFileSync(fid: Long, callback: Callback<Unit>) = syncService.cancelFileSync(fid, callback)
    fun interruptForRecording() = syncService.interruptForRecording()
    fun onStorageChanged() = syncService.onStorageChanged()
    fun onRecordingStatus(status: QuabezoRecordingStatus) = syncService.onRecordingStatus(status)
    fun syncFile(
        fid: Long,
        mode: QuabezoFileTransferMode,
        listener: BatchSyncListener?,
    ) = syncService.syncFile(fid, mode, listener)
    fun syncFile(
        file: QuabezoDeviceFile,
        mode: QuabezoFileTransferMode,
        listener: BatchSyncListener?,
        source: QuabezoFileSyncSource = QuabezoFileSyncSource.MANUAL,
    ) = syncService.syncFile(file, mode, listener, source)
    fun syncOfflineAudioMemos(callback: Callback<Unit>) = syncService.syncOfflineAudioMemos(callback)
    fun handleRecordFile(record: QuabezoSyncedFile, isRealtimeStream: Boolean): Boolean =
        syncService.handleRecordFile(record, isRealtimeStream)
    fun handleWifiConvertResult(message: String?): Boolean = syncService.handleWifiConvertResult(message)
    fun startWifiTransfer(listener: WifiTransferListener? = null) = syncService.startWifiTransfer(listener)
    fun stopWifiTransfer(restartBle: Boolean = true) = syncService.stopWifiTransfer(restartBle)
    // The sync service is closed first. Then the flag is set, which blocks new partition reads.
    // Finally any pending switch fails with ERROR_SOURCE_CHANGED.
    fun close() {
        syncService.close()
        closed = true
        cancelPartitionSwitch()
    }
    fun fetchFileList(callback: Callback<List<QuabezoDeviceFile>>) =
        fileListReader.value.fetchFileList(callback)
    fun fetchFileList(range: LongRange, callback: Callback<List<QuabezoDeviceFile>>) =
        fileListReader.value.fetchFileList(range, callback)
    fun fetchFilePage(cursor: Long, pageSize: Int, callback: Callback<QuabezoDeviceFilePage>) =
        fileListReader.value.fetchFilePage(cursor, pageSize, callback)
    // The OTA check runs first, so 1103 takes precedence over 1012. The reply body is ignored and
    // any reply counts as success.
    fun deleteFile(fid: Long, callback: Callback<Unit>) {
        if (session.otaActive) {
            callback.onException("1103", "OTA mode, don't execute ble")
            return
        }
        if (closed || !session.protocolConnected) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, "session not connected")
            return
        }
        session.sendCommand(
            DtIotQuabezoCmd.FILE_DELETE.cmd,
            JSONObject().put("fid", fid.toString()),
            object : Callback<JSONObject> {
                override fun onSuccess(t: JSONObject) = callback.onSuccess(Unit)
                override fun onException(code: String, msg: String) = callback.onException(code, msg)
            },
        )
    }
    // Asks the device for a fresh status rather than using the cached one. onIdle runs only when
    // audioStatus is exactly "idle"; any other status gives 409.
    fun runWhenIdle(onIdle: () -> Unit, onError: (String, String) -> Unit) {
        if (session.otaActive) {
            onError("1103", "OTA mode, don't execute ble")
            return
        }
        if (closed || !session.protocolConnected) {
            onError(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, "session not connected")
            return
        }
        session.queryDeviceStatus(object : Callback<QuabezoDeviceStatus> {
            override fun onSuccess(t: QuabezoDeviceStatus) {
                if (t.recordingStatus.audioStatus == "idle") onIdle() else onError("409", "device is recording")
            }
            override fun onException(code: String, msg: String) = onError(code, msg)
        })
    }
    // Raw partition, ignoring switch state. With one partition it is returned even without a
    // device status. Otherwise it is the partition whose deviceRole matches the cached status, or
    // null when there is no status or no match.
    fun partition(): QuabezoFilePartition? = if (partitions.size == 1) {
        partitions.single()
    } else {
        session.deviceStatus()?.let { status -> partitions.firstOrNull { it.deviceRole == status.deviceRole } }
    }

    // Returns null while closed, switching or unconfirmed, so callers never read from a source
    // that may be changing.
    @Synchronized
    fun currentPartition(): QuabezoFilePartition? =
        if (closed || switching || partitionUnconfirmed) null else partition()

    // Also requires the protocol connection, so a disconnected device is never current.
    @Synchronized
    fun isCurrent(partition: QuabezoFilePartition): Boolean =
        session.protocolConnected && partition == currentPartition()

    // The fast path returns the confirmed partition. Otherwise, unless closed or switching, it
    // queries the device status, clears the unconfirmed flag and checks again. If the new status
    // still matches no partition, it fails with "identity unknown".
    @Synchronized
    fun preparePartition(callback: Callback<QuabezoFilePartition>) {
        currentPartition()?.let {
            callback.onSuccess(it)
            return
        }
        if (closed || switching) {
            callback.onException(ERROR_SOURCE_CHANGED, "file source is unavailable")
            return
        }
        session.queryDeviceStatus(object : Callback<QuabezoDeviceStatus> {
            // The explicit this@ label is needed because a bare this here would lock the anonymous
            // callback, not the service.
            override fun onSuccess(t: QuabezoDeviceStatus) = synchronized(this@QuabezoDeviceFileService) {
                if (!closed && !switching) partitionUnconfirmed = false
                currentPartition()?.let(callback::onSuccess)
                    ?: callback.onException(ERROR_SOURCE_CHANGED, "file source identity is unknown")
            }
            override fun onException(code: String, msg: String) = callback.onException(code, msg)
        })
    }
    // Fails with ERROR_SOURCE_CHANGED if current is stale, another switch is pending, or target is
    // not a known partition. onSuccess(false) means the switch was declined, not that an error
    // occurred.
    @Synchronized
    fun selectPartition(
        current: QuabezoFilePartition,
        target: QuabezoFilePartition,
        callback: Callback<Boolean>,
    ) {
        if (!isCurrent(current) || pendingSwitch != null || target !in partitions) {
            callback.onException(ERROR_SOURCE_CHANGED, "file source changed before switch")
            return
        }
        if (current == target) {
            callback.onSuccess(true)
            return
        }
        val status = session.deviceStatus()
        // Role 0 reads the left battery and role 1 the right; any other role counts as 0%. For
        // example, a target on role 1 with the right battery at 1% gives onSuccess(false).
        val remaining = when (target.deviceRole) {
            0 -> status?.batteryPercentLeft
            1 -> status?.batteryPercentRight
            else -> null
        }
        if (status == null || !status.peerOnline || (remaining ?: 0) <= 1) {
            callback.onSuccess(false)
            return
        }
        if (session.otaActive || session.deviceStatus()?.recordingStatus?.audioStatus != "idle") {
            callback.onException("409", "device is busy")
            return
        }
        // The request is stored before startSwitch, so a failure reported during the switch call
        // still matches it in finishSwitch.
        val operation = Switch(target, callback)
        pendingSwitch = operation
        startSwitch(operation)
    }
    // Works like selectPartition, but first asks the device whether the target partition has files
    // newer than what was synced. It switches only when the reply reports an update. The busy
    // check happens after that reply.
    @Synchronized
    fun advancePartition(
        current: QuabezoFilePartition,
        target: QuabezoFilePartition,
        lastSyncFid: Long,
        pendingFids: List<Long>,
        callback: Callback<Boolean>,
    ) {
        if (!isCurrent(current) || pendingSwitch != null || target !in partitions) {
            callback.onException(ERROR_SOURCE_CHANGED, "file source changed before switch")
            return
        }
        if (current == target) {
            callback.onSuccess(true)
            return
        }
        val status = session.deviceStatus()
        val remaining = when (target.deviceRole) {
            0 -> status?.batteryPercentLeft
            1 -> status?.batteryPercentRight
            else -> null
        }
        if (status == null || !status.peerOnline || (remaining ?: 0) <= 1) {
            callback.onSuccess(false)
            return
        }
        // Ask the peer for updates after the last synced fid, but never past the oldest still pending one.
        val peerLastFid = pendingFids.minOrNull()?.let { minOf(lastSyncFid, it - 1L) } ?: lastSyncFid
        val operation = Switch(target, callback)
        // Recorded before the query is sent, so other select or advance calls are rejected while
        // the query is outstanding.
        pendingSwitch = operation
        session.sendCommand(
            DtIotQuabezoCmd.CHECK_FILE_UPDATE.cmd,
            JSONObject()
                .put("fid", peerLastFid.toString())
                .put("device_role", target.deviceRole),
            object : Callback<JSONObject> {
                override fun onSuccess(t: JSONObject) {
                    synchronized(this@QuabezoDeviceFileService) {
                        // A reply that arrives after this request was cancelled, timed out or
                        // replaced is dropped.
                        if (pendingSwitch !== operation) return
                        if (!isCurrent(current)) {
                            finishSwitch(operation, ERROR_SOURCE_CHANGED, "file source changed during peer query")
                            return
                        }
                        // A missing body or flag counts as no update, and ends the request with
                        // onSuccess(false).
                        val hasUpdate = t.optJSONObject("body")?.optBoolean("has_update") == true
                        if (!hasUpdate) {
                            finishSwitch(operation, switched = false)
                        } else if (session.otaActive ||
                            session.deviceStatus()?.recordingStatus?.audioStatus != "idle"
                        ) {
                            finishSwitch(operation, "409", "device is busy")
                        } else {
                            startSwitch(operation)
                        }
                    }
                }
                // This runs outside the synchronized block, but finishSwitch takes the lock
                // itself.
                override fun onException(code: String, msg: String) =
                    finishSwitch(operation, code, msg)
            },
            listOf(200),
        )
    }
    // Any real change of partition confirms the new one. A pending request succeeds only if the
    // switch phase has started and the new partition is its target. Any other change, including
    // one during advancePartition's peer query, fails it.
    @Synchronized
    fun handlePartitionChanged() {
        val partition = partition()
        if (partition == lastPartition) return
        lastPartition = partition
        partitionUnconfirmed = false
        val operation = pendingSwitch ?: return
        if (switching && partition == operation.target) {
            finishSwitch(operation, switched = true)
        } else {
            finishSwitch(operation, ERROR_SOURCE_CHANGED, "unexpected file source switch")
        }
    }
    // Always called with the lock held. Recording lastPartition first lets handlePartitionChanged
    // see the move to the target. Success of switchMasterEar does nothing by itself; completion
    // comes from handlePartitionChanged, the 10-second main-looper timeout, or a reported error.
    private fun startSwitch(operation: Switch) {
        lastPartition = partition()
        switching = true
        partitionUnconfirmed = true
        operation.timeoutTask = Runnable { onSwitchTimeout(operation) }
            .also { mainHandler.postDelayed(it, 10000L) }
        QuabezoTraceUtils.i("QuabezoDeviceFileService", "[switch] start target=${operation.target}")
        session.switchMasterEar(object : Callback<Unit> {
                override fun onSuccess(t: Unit) = Unit
                override fun onException(code: String, msg: String) =
                    finishSwitch(operation, code, msg)
        })
    }
    // Fails the request only if it is still the pending one; otherwise finishSwitch ignores it.
    private fun onSwitchTimeout(operation: Switch) {
        finishSwitch(operation, "quabezo_file_switch_timeout", "file source switch timed out")
    }
    @Synchronized
    fun cancelPartitionSwitch() {
        pendingSwitch?.let { finishSwitch(it, ERROR_SOURCE_CHANGED, "file source access cancelled") }
    }
    // Reentrant lock, so it is called both from locked methods and from handler or session
    // callbacks. The identity check makes repeat calls do nothing. The caller's callback runs
    // while the lock is held.
    private fun finishSwitch(
        operation: Switch,
        code: String? = null,
        message: String = "",
        switched: Boolean = false,
    ) = synchronized(this) {
        if (pendingSwitch !== operation) return@synchronized
        pendingSwitch = null
        switching = false
        operation.timeoutTask?.let(mainHandler::removeCallbacks)
        QuabezoTraceUtils.i(
            "QuabezoDeviceFileService",
            "[switch] end target=${operation.target} switched=$switched code=$code",
        )
        // A null code means success, and the callback receives whether the partition actually
        // switched.
        if (code == null) operation.callback.onSuccess(switched) else operation.callback.onException(code, message)
    }
}
