/*
 * Runs one device-recording sync batch at a time for a connected session. Every public entry point
 * goes through beginSync, which creates the batch under batchLock and lets it prepare its file
 * list. submitBatch then creates the tasks and either hands all pending fids to one WifiTransfer
 * or runs a BLE chain, where each finished or failed file starts the next through
 * prepareFileTransfer. Every callback checks that `batch` is still the object it was created for,
 * so results arriving after cancel, close, recording interruption or failure are dropped. Outcomes
 * go to the batch's own listener first, then to every other registered listener, and each change
 * publishes a fresh snapshot to state listeners.
 */
package com.obtaren.qwnote.quabezo.file

import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.Handler
import android.os.Looper
import com.obtaren.qwnote.quabezo.BatchSyncListener
import com.obtaren.qwnote.quabezo.QuabezoDeviceFile
import com.obtaren.qwnote.quabezo.QuabezoDeviceType
import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoFileSyncAllCompletedEvent
import com.obtaren.qwnote.quabezo.QuabezoFileSyncCompletedEvent
import com.obtaren.qwnote.quabezo.QuabezoFileSyncEventListener
import com.obtaren.qwnote.quabezo.QuabezoFileSyncSource
import com.obtaren.qwnote.quabezo.QuabezoFileSyncState
import com.obtaren.qwnote.quabezo.QuabezoFileSyncStateListener
import com.obtaren.qwnote.quabezo.QuabezoFileSyncTaskState
import com.obtaren.qwnote.quabezo.QuabezoFileTransferMode
import com.obtaren.qwnote.quabezo.QuabezoRecordingStatus
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.QuabezoSyncedFile
import com.obtaren.qwnote.quabezo.DtIotQuabezoCmd
import com.obtaren.qwnote.quabezo.WifiTransferListener
import com.obtaren.qwnote.quabezo.melvador.QuabezoMelvaDorFileStore
import com.obtaren.qwnote.quabezo.wifi.WifiTransfer
import com.obtaren.qwnote.framework.diagnostics.clientalarm.QNAlarmCode
import com.obtaren.qwnote.framework.diagnostics.clientalarm.QNAlarmManager
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.connection.ConnectionEnv
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 设备端录音文件同步服务。
 *
 * 统一处理一次同步会话中的文件发现、BLE 传输、WiFi 快传、同步状态、事件通知和资源关闭。
 *
 * 同步范围由 QuabezoFileSyncBatch 按当前 partition 准备。QuabezoDeviceFileSyncService
 * 只负责一次同步执行、状态通知、进度统计和失败恢复，不直接扫描或选择设备文件。
 */
internal class QuabezoDeviceFileSyncService(
    private val context: Context,
    private val session: QuabezoSession,
    private val fileService: QuabezoFileServiceImpl,
    private val deviceTypeProvider: () -> QuabezoDeviceType?,
    private val onLocalFileReady: (QuabezoSyncedFile) -> Unit,
    private val deviceFileService: QuabezoDeviceFileService,
    private val fileListReader: Lazy<QuabezoDeviceFileListReader>,
    accountId: String,
    private val isOtaActive: () -> Boolean = { false },
) {
    // One BLE transfer engine shared by every batch. The command handlers below feed it device
    // responses, and its activeFileFid() and isActive() decide the skip and cancel paths.
    private val bleTransfer = BleTransfer(session)
    // Per-account history. createTasks receives it, statistics record started bytes into it, and a
    // fid's entry is removed once that file has been saved.
    private val syncHistory = QuabezoFileSyncHistory.create(context, accountId)

    // Non-null only while a WiFi transfer runs. Each WiFi listener compares this field against its
    // own transfer, so callbacks from a stopped or replaced transfer are ignored. It is cleared on
    // all-complete, on error, and on stop and cancel.
    @Volatile
    private var wifiTransfer: WifiTransfer? = null

    // Listener passed to startWifiTransfer. submitBatch captures its value when a WiFi batch
    // starts and calls it before the wifiObservers, skipping it in that loop so it is not called
    // twice. Only interruptForRecording clears it.
    private var wifiListener: WifiTransferListener? = null

    // Last published snapshot. notifyStateChanged writes it under stateLock; fileSyncState and the
    // source and transfer-mode lookups read it without the lock. close resets it to EMPTY.
    @Volatile
    private var state = QuabezoFileSyncState.EMPTY
    private val stateLock = Any()
    private val stateListeners = CopyOnWriteArraySet<QuabezoFileSyncStateListener>()
    private val eventListeners = CopyOnWriteArraySet<QuabezoFileSyncEventListener>()
    internal val batchListeners = CopyOnWriteArraySet<BatchSyncListener>()
    private val wifiObservers = CopyOnWriteArraySet<WifiTransferListener>()
    // Runs deferred work: the SKIP_NEXT_DELAY_MS wait after a device cancel, and re-entry into
    // startOrReuseTask.
    private val mainHandler = Handler(Looper.getMainLooper())
    // Partition recorded for a fid by onRecordingStatus while that fid is being recorded.
    // putIfAbsent keeps the first partition seen. onFileSynced uses it to clear pending-sync
    // entries for files outside any batch, and it is also removed when a realtime record is
    // cached.
    private val partitionByFid = mutableMapOf<Long, QuabezoFilePartition>()
    // Set once by close and never reset. After that, beginSync reports not-connected, and the
    // command handlers and handleRecordFile stop forwarding.
    @Volatile
    private var closed = false

    // The single active batch. beginSync, completeBatch, failBatch and detachBatch write it under
    // batchLock, and every asynchronous callback compares it by identity with the batch it belongs
    // to.
    @Volatile
    private var batch: QuabezoFileSyncBatch? = null

    // Guards batch assignment. beginSync, task creation in submitBatch, completeBatch, failBatch
    // and detachBatch all take it.
    private val batchLock = Object()

    // 按 fid 记录的传输统计。
    private val statistics = mutableMapOf<Long, QuabezoFileSyncStatistics>()

    // Task whose partition preparation in prepareFileTransfer is still in flight. While it is
    // non-null, continueAfterFileCancellation will not start another task. The prepare callback
    // proceeds only if this field still holds the same task.
    private var task: QuabezoFileSyncTask? = null

    // Forwards FILE_SYNC responses to bleTransfer only while not closed, and returns false in
    // every case.
    private val syncCommandHandler: (String) -> Boolean = { rspBody ->
        if (!closed) bleTransfer.handleFileSyncResponse(rspBody)
        false
    }

    // Returns true in both branches; block progress is forwarded to bleTransfer only while not
    // closed.
    private val blockSendHandler: (String) -> Boolean = { rspBody ->
        if (closed) {
            true
        } else {
            bleTransfer.handleFileProgress(rspBody)
            true
        }
    }

    // Registration happens on construction, and close unregisters these exact lambda references,
    // so close must be reached for the handlers to be removed.
    init {
        session.registerCommandHandler(DtIotQuabezoCmd.FILE_SYNC.cmd, syncCommandHandler)
        session.registerCommandHandler(DtIotQuabezoCmd.FILE_BLOCK_SEND.cmd, blockSendHandler)
    }

    // region Public operations

    /**
     * 开始一次设备端录音文件同步。
     *
     * @param mode 传输链路，WIFI 失败可降级为 BLE。
     * @param listener 同步会话监听器。
     * @param source 同步触发来源。
     */
    fun startSync(
        mode: QuabezoFileTransferMode = QuabezoFileTransferMode.BLE,
        listener: BatchSyncListener?,
        source: QuabezoFileSyncSource = QuabezoFileSyncSource.AUTOMATIC,
    ) {
        // discoverAll = true with no explicit files lets the batch decide the whole file set for
        // the current partition. The per-file variants pass false together with a list.
        beginSync(
            mode = mode,
            listener = listener,
            source = source,
            discoverAll = true,
            explicitFiles = null,
            explicitFids = null,
        )
    }

    /**
     * 同步单个 fid。
     *
     * @param fid 要同步的设备端文件 fid。
     * @param mode 传输模式。
     * @param listener 同步会话监听器。
     */
    fun syncFile(
        fid: Long,
        mode: QuabezoFileTransferMode,
        listener: BatchSyncListener?,
    ) {
        // Uses the default source of syncFilesByFids, so a single-fid sync is always reported as
        // MANUAL.
        syncFilesByFids(listOf(fid), mode, listener)
    }

    /**
     * 同步指定设备文件。
     *
     * @param file 要同步的设备端文件引用。
     * @param mode 传输模式，WIFI 失败可降级为 BLE。
     * @param listener 同步会话监听器。
     * @param source 同步触发来源。
     */
    fun syncFile(
        file: QuabezoDeviceFile,
        mode: QuabezoFileTransferMode,
        listener: BatchSyncListener?,
        source: QuabezoFileSyncSource = QuabezoFileSyncSource.MANUAL,
    ) {
        beginSync(
            mode = mode,
            listener = listener,
            source = source,
            discoverAll = false,
            explicitFiles = listOf(file),
            explicitFids = null,
        )
    }

    /**
     * 同步指定 fid 列表。
     *
     * @param fids 要同步的设备端文件 fid 列表。
     * @param mode 传输模式。
     * @param listener 同步会话监听器。
     * @param source 同步触发来源。
     */
    fun syncFilesByFids(
        fids: List<Long>,
        mode: QuabezoFileTransferMode,
        listener: BatchSyncListener?,
        source: QuabezoFileSyncSource = QuabezoFileSyncSource.MANUAL,
    ) {
        beginSync(
            mode = mode,
            listener = listener,
            source = source,
            discoverAll = false,
            explicitFiles = null,
            explicitFids = fids,
        )
    }

    // Only one batch may exist. The check and the assignment happen together under batchLock, so
    // two concurrent calls cannot both start a batch. A rejected call notifies the caller's
    // listener, then each registered listener other than it: with not-connected when closed,
    // otherwise with busy. Example: a second startSync while a batch runs gets ERROR_SYNC_BUSY,
    // and the running batch is untouched.
    private fun beginSync(
        mode: QuabezoFileTransferMode,
        listener: BatchSyncListener?,
        source: QuabezoFileSyncSource,
        discoverAll: Boolean,
        explicitFiles: List<QuabezoDeviceFile>? = null,
        explicitFids: List<Long>? = null,
    ) {
        val startedBatch = synchronized(batchLock) {
            if (closed || batch != null) {
                null
            } else {
                QuabezoFileSyncBatch(
                    mode = mode,
                    source = source,
                    listener = listener,
                    discoverAll = discoverAll,
                    deviceFileService = deviceFileService,
                    fileListReader = fileListReader.value,
                    fileService = fileService,
                    deviceId = session.deviceId,
                ).also { batch = it }
            }
        }
        if (startedBatch == null) {
            if (closed) {
                listener?.onError(ERROR_NOT_CONNECTED, MSG_NOT_CONNECTED)
                batchListeners.forEach { registered ->
                    if (registered !== listener) registered.onError(ERROR_NOT_CONNECTED, MSG_NOT_CONNECTED)
                }
            } else {
                listener?.onError(ERROR_SYNC_BUSY, MSG_SYNC_BUSY)
                batchListeners.forEach { registered ->
                    if (registered !== listener) registered.onError(ERROR_SYNC_BUSY, MSG_SYNC_BUSY)
                }
            }
            return
        }
        // Only a provider that reports false rejects WiFi; a null device type lets the WiFi
        // attempt proceed. The batch is already assigned at this point, so failBatch releases it
        // and notifies listeners.
        if (mode == QuabezoFileTransferMode.WIFI && deviceTypeProvider()?.supportsWifiFastTransfer == false) {
            failBatch(startedBatch, "unsupported_file_transport", "device does not support WiFi file transfer")
            return
        }
        QuabezoTraceUtils.i(
            TAG,
            "[fileSync] start deviceId=${session.deviceId} mode=$mode source=$source discoverAll=$discoverAll"
        )
        // prepare is asynchronous. Its success goes to submitBatch, which checks again that this
        // batch is still current, because cancel or close may have detached it in the meantime.
        startedBatch.prepare(
            files = explicitFiles,
            fids = explicitFids,
            callback = object : Callback<Unit> {
                override fun onSuccess(t: Unit) = submitBatch(startedBatch)
                override fun onException(code: String, msg: String) = failBatch(startedBatch, code, msg)
            },
        )
    }

    // Checks the source again before creating tasks. The batch's partition must still be current,
    // no OTA may be active, and the device audio status must be exactly idle; a missing status
    // also fails. A null partition throws IllegalStateException here.
    private fun submitBatch(submittedBatch: QuabezoFileSyncBatch) {
        if (batch !== submittedBatch) return
        if (
            !deviceFileService.isCurrent(checkNotNull(submittedBatch.partition)) ||
            isOtaActive()
        ) {
            failBatch(
                submittedBatch,
                ERROR_SOURCE_CHANGED,
                "file source is no longer idle or available"
            )
            return
        }
        if (session.deviceStatus()?.recordingStatus?.audioStatus != DEVICE_STATUS_IDLE) {
            failBatch(
                submittedBatch,
                ERROR_SOURCE_CHANGED,
                "file source is no longer idle or available"
            )
            return
        }
        // createTasks runs under batchLock so detachBatch cannot clear the batch partway through.
        // A database error releases the batch through failBatch with the save-failed code instead
        // of propagating.
        synchronized(batchLock) {
            if (batch !== submittedBatch) return
            try {
                submittedBatch.createTasks(deviceTypeProvider() ?: QuabezoDeviceType.OTHER, syncHistory)
            } catch (error: SQLiteException) {
                failBatch(submittedBatch, ERROR_SYNC_SAVE_FAILED, MSG_SYNC_SAVE_FAILED)
                return
            }
        }
        val allTasks = submittedBatch.tasks
        // Each task's start hook publishes a new snapshot, but only while this batch is still
        // current. index is the task's position captured at this point.
        allTasks.forEachIndexed { index, task ->
            task.transferStartedListener = {
                if (batch === submittedBatch) {
                    QuabezoTraceUtils.i(
                        TAG,
                        "[fileSync] transfer started index=$index count=${allTasks.size} fid=${task.fid}"
                    )
                    notifyStateChanged(submittedBatch)
                }
            }
        }
        notifyStateChanged(submittedBatch)
        if (batch !== submittedBatch) return
        // An empty task list completes at once. completeBatch then skips the all-completed event
        // but still calls onAllComplete(0, 0).
        if (allTasks.isEmpty()) {
            completeBatch(submittedBatch)
            return
        }
        // Any earlier transfer is stopped first. Pending tasks that already have a cached realtime
        // recording are finished locally instead of over WiFi, and the captured listener and the
        // observers get onFileComplete for each.
        if (submittedBatch.mode == QuabezoFileTransferMode.WIFI) {
            val currentWifiListener = wifiListener
            wifiTransfer?.stop()

            for (file in submittedBatch.tasks) {
                if (batch !== submittedBatch) break
                if (file.snapshot().state == QuabezoFileSyncTaskState.PENDING) {
                    val realtime = fileService.cachedRealtimeRecord(session.deviceId, file.file) ?: continue
                    onFileSynced(realtime, true, wifiTransfer = true)
                    currentWifiListener?.onFileComplete(realtime)
                    wifiObservers.forEach { observer ->
                        if (observer !== currentWifiListener) observer.onFileComplete(realtime)
                    }
                }
            }
            // Finishing the last file through onFileSynced can complete and detach the batch; in
            // that case no WifiTransfer is created.
            if (batch !== submittedBatch) {
                // 批次已被实时文件完成时，仅在没有待传文件时通知 WiFi 监听器全部完成。
                if (submittedBatch.tasks.any { it.snapshot().state == QuabezoFileSyncTaskState.SUCCEEDED } &&
                    submittedBatch.tasks.none { file ->
                        file.snapshot().state == QuabezoFileSyncTaskState.PENDING ||
                            file.snapshot().state == QuabezoFileSyncTaskState.SYNCING
                    }
                ) {
                    currentWifiListener?.onAllComplete()
                    wifiObservers.forEach { observer -> if (observer !== currentWifiListener) observer.onAllComplete() }
                }
                return
            }
            // lateinit lets the listener compare against its own transfer instance, which exists
            // only after construction. Callbacks from any transfer other than the current
            // wifiTransfer return early.
            lateinit var transfer: WifiTransfer
            transfer = WifiTransfer(
                context,
                session,
                QuabezoLocalFileRepository.recordAudioDir(context),
                object : WifiTransferListener {
                    override fun onAllComplete() {
                        if (wifiTransfer !== transfer) return
                        wifiTransfer = null
                        currentWifiListener?.onAllComplete()
                        wifiObservers.forEach { observer ->
                            if (observer !== currentWifiListener) observer.onAllComplete()
                        }
                    }

                    override fun onConnected() {
                        if (wifiTransfer !== transfer) return
                        currentWifiListener?.onConnected()
                        wifiObservers.forEach { observer ->
                            if (observer !== currentWifiListener) observer.onConnected()
                        }
                    }

                    // On a WiFi error the transfer is dropped, observers are told, and the batch
                    // is replaced by a new startSync over BLE that keeps the original listener and
                    // source. Because startSync discovers all files, a WiFi batch built from
                    // explicit fids continues as a full-scope BLE batch.
                    override fun onError(code: String, msg: String) {
                        if (batch !== submittedBatch || wifiTransfer !== transfer) return
                        QuabezoTraceUtils.i(TAG, "[wifiFileSync] failed sn=${session.sn} code=$code msg=$msg")
                        submittedBatch.reportTransferInterrupted(code)
                        wifiTransfer = null
                        currentWifiListener?.onError(code, msg)
                        wifiObservers.forEach { observer ->
                            if (observer !== currentWifiListener) observer.onError(code, msg)
                        }
                        if (batch !== submittedBatch) return
                        // WiFi 失败后降级为 BLE 继续同步。
                        cancelCurrentBatch()
                        startSync(QuabezoFileTransferMode.BLE, submittedBatch.listener, submittedBatch.source)
                    }

                    // Observers are notified before onFileSynced saves the record, so they hear of
                    // completion even if the save then fails. Cancelled tasks are ignored. In WiFi
                    // mode, onFileSynced never starts a BLE transfer for the next task.
                    override fun onFileComplete(record: QuabezoSyncedFile) {
                        if (batch !== submittedBatch || wifiTransfer !== transfer) return
                        if (submittedBatch.task(record.fid)?.snapshot()?.state == QuabezoFileSyncTaskState.CANCELLED) return
                        currentWifiListener?.onFileComplete(record)
                        wifiObservers.forEach { observer ->
                            if (observer !== currentWifiListener) observer.onFileComplete(record)
                        }
                        onFileSynced(record, false, wifiTransfer = true)
                    }

                    // The first progress event marks the task as started through
                    // onTransferStarted. That fires its transferStartedListener, which publishes
                    // state.
                    override fun onFileProgress(fid: Long, percent: Int, speedBytesPerSec: Long) {
                        if (batch !== submittedBatch || wifiTransfer !== transfer) return
                        if (submittedBatch.task(fid)?.snapshot()?.state == QuabezoFileSyncTaskState.CANCELLED) return
                        submittedBatch.task(fid)?.onTransferStarted()
                        currentWifiListener?.onFileProgress(fid, percent, speedBytesPerSec)
                        wifiObservers.forEach { observer ->
                            if (observer !== currentWifiListener) observer.onFileProgress(fid, percent, speedBytesPerSec)
                        }
                        onFileSyncProgress(fid, percent, speedBytesPerSec)
                    }

                    // Returns true if the captured listener or any observer reports that it
                    // handled the manual connection. Every observer is asked, even after one has
                    // returned true.
                    override fun onManualConnectionRequired(ssid: String, password: String): Boolean {
                        if (wifiTransfer !== transfer) return false
                        var handled = currentWifiListener?.onManualConnectionRequired(ssid, password) ?: false
                        wifiObservers.forEach { observer ->
                            if (observer !== currentWifiListener && observer.onManualConnectionRequired(ssid, password)) {
                                handled = true
                            }
                        }
                        return handled
                    }
                },
            )
            // Assigned before start, so callbacks fired synchronously from start already pass the
            // identity check. Only fids still pending are sent, so cancelled and locally completed
            // tasks are skipped.
            wifiTransfer = transfer
            transfer.start(
                submittedBatch.tasks
                    .filter { it.snapshot().state == QuabezoFileSyncTaskState.PENDING }
                    .map { it.fid }
            )
            return
        }
        // BLE sends one file at a time. The first task goes through prepareFileTransfer, and each
        // success or failure starts the next.
        submittedBatch.nextTask()?.let { prepareFileTransfer(it) }
    }

    // Re-entry point posted by startBleTransfer once a realtime copy exists. It does nothing
    // unless the batch is unchanged and the task is still pending; otherwise it saves the cached
    // realtime file instead of transferring it.
    private fun startOrReuseTask(
        expectedBatch: QuabezoFileSyncBatch,
        expected: QuabezoFileSyncTask,
    ) {
        if (batch !== expectedBatch || expected.snapshot().state != QuabezoFileSyncTaskState.PENDING) return
        val realtime = fileService.cachedRealtimeRecord(session.deviceId, expected.file)
        if (realtime != null) {
            QuabezoTraceUtils.i(TAG, "[fileSync] reuse realtime file fid=${expected.fid}")
            onFileSynced(realtime, true, wifiTransfer = false)
        } else {
            startBleTransfer(expectedBatch, expected)
        }
    }
    // If the file now has a cached realtime copy, the choice is deferred to the main thread
    // instead of transferring. The index and count sent to the device cover only same-partition,
    // non-cancelled tasks that will actually go over BLE. Example: with tasks A, B and C in one
    // partition and B cached, transferring A sends index 1 and count 2.
    private fun startBleTransfer(
        expectedBatch: QuabezoFileSyncBatch,
        expected: QuabezoFileSyncTask,
    ) {
        if (fileService.cachedRealtimeRecord(session.deviceId, expected.file) != null) {
            mainHandler.post { startOrReuseTask(expectedBatch, expected) }
            return
        }
        val currentTasks = batch?.tasks ?: emptyList()
        QuabezoTraceUtils.i(
            TAG,
            "[fileSync] bleTransfer start index=${currentTasks.indexOf(expected)}, count = ${currentTasks.size}, fid = ${expected.fid}"
        )
        expected.onTransferStarted()
        val transferTasks = currentTasks.filter { candidate ->
            candidate.partition == expected.partition &&
                candidate.snapshot().state != QuabezoFileSyncTaskState.CANCELLED &&
                (candidate === expected || fileService.cachedRealtimeRecord(session.deviceId, candidate.file) == null)
        }
        bleTransfer.start(
            fid = expected.fid,
            index = transferTasks.indexOf(expected) + 1,
            count = transferTasks.size,
            listener = object : BleFileTransferListener {
                // Results for another batch, another task or a cancelled task are dropped. When
                // index and count show that the device has more files to send, but no other
                // pending same-partition task still needs BLE, the device transfer is cancelled
                // before this file is saved.
                override fun onFileComplete(
                    index: Int,
                    count: Int,
                    record: QuabezoSyncedFile,
                    realtime: Boolean,
                ) {
                    if (batch !== expectedBatch) return
                    val current = findTask(record.fid)
                    if (current !== expected || expected.snapshot().state == QuabezoFileSyncTaskState.CANCELLED) return
                    val tasks = expectedBatch.tasks
                    if (index + 1 < count &&
                        tasks.none { candidate ->
                            candidate !== expected &&
                                candidate.partition == expected.partition &&
                                candidate.snapshot().state == QuabezoFileSyncTaskState.PENDING &&
                                fileService.cachedRealtimeRecord(session.deviceId, candidate.file) == null
                        }
                    ) {
                        bleTransfer.cancel()
                    }
                    onFileSynced(record, realtime, wifiTransfer = false)
                }

                // Errors count only for the task this listener was created for. reportFileFailure
                // marks that task failed and moves on to the next BLE task.
                override fun onFileError(
                    fid: Long,
                    index: Int,
                    count: Int,
                    code: String,
                    msg: String,
                ) {
                    if (batch !== expectedBatch || findTask(fid) !== expected) return
                    reportFileFailure(code, fid, msg, wifiTransfer = false)
                }

                override fun onFileProgress(
                    fid: Long,
                    index: Int,
                    count: Int,
                    progress: Int,
                    speedBps: Long,
                ) {
                    if (batch !== expectedBatch || findTask(fid) !== expected) return
                    onFileSyncProgress(fid, progress, speedBps)
                }
            },
        )
    }

    /**
     * 手动关闭当前 WiFi 链路并恢复 BLE 传输。
     *
     * @param restartBle 停止 WiFi 后是否立即恢复 BLE 同步会话。
     */
    fun stopWifiTransfer(restartBle: Boolean = true) {
        // The batch is detached before WiFi is stopped, so the WiFi listener's identity checks
        // reject callbacks caused by stopping. notifyStateChanged(batch) then publishes EMPTY with
        // the previous mode and source. With restartBle, the stopped batch's listener carries over
        // to a new full BLE sync.
        val stopping = detachBatch()
        stopping?.close()
        QuabezoTraceUtils.i(TAG, "[stopWifiTransfer] sn=${session.sn}, restartBle: $restartBle")
        val source = state.source ?: QuabezoFileSyncSource.AUTOMATIC
        wifiTransfer?.stop()
        wifiTransfer = null
        stopping?.reportTransferInterrupted(ERROR_SYNC_CANCELLED)
        notifyStateChanged(batch)
        if (restartBle) startSync(QuabezoFileTransferMode.BLE, stopping?.listener, source)
    }

    /**
     * 在设备空闲时结束当前批次，并以 WiFi 开始新的同步会话。
     */
    fun startWifiTransfer(listener: WifiTransferListener? = null) {
        QuabezoTraceUtils.i(TAG, "[startWifiTransfer] request sn=${session.sn}")
        // The switch happens only once the device file service reports idle. At that point the
        // current batch (BLE or WiFi) is ended, its listener is reused, and the given listener is
        // stored for the new WiFi batch. If the service reports unavailable, only WiFi listeners
        // hear the error and the current batch keeps running.
        deviceFileService.runWhenIdle(
            onIdle = {
                val source = state.source ?: QuabezoFileSyncSource.AUTOMATIC
                val stopping = cancelCurrentBatch()
                wifiListener = listener
                startSync(QuabezoFileTransferMode.WIFI, stopping?.listener, source)
            },
            onError = { code, msg ->
                QuabezoTraceUtils.i(TAG, "[wifiFileSync] failed sn=${session.sn} code=$code msg=$msg")
                listener?.onError(code, msg)
                wifiObservers.forEach { observer ->
                    if (observer !== listener) observer.onError(code, msg)
                }
            },
        )
    }

    /**
     * 请求设备下载离线录音。
     */
    fun syncOfflineAudioMemos(callback: Callback<Unit>) {
        // Checks OTA and protocol connection before asking bleTransfer, and bypasses the batch
        // entirely. On success, each record is marked in the audio memo store when a global
        // context exists and is passed to onLocalFileReady, with no saveSyncedFile call and no
        // sync events.
        QuabezoTraceUtils.i(TAG, "[offlineMelvaDorSync] request sn=${session.sn}")
        // 当前禁止ota,禁止同步和下载离线录音 begin
        if (isOtaActive()) {
            QuabezoTraceUtils.i(TAG, "[offlineMelvaDorSync] failed sn=${session.sn} code=$ERROR_OTA_UPGRADING")
            callback.onException(ERROR_OTA_UPGRADING, MSG_OTA_UPGRADING)
            return
        }
        // 当前禁止ota,禁止同步和下载离线录音 end
        if (!session.protocolConnected) {
            QuabezoTraceUtils.i(TAG, "[offlineMelvaDorSync] failed sn=${session.sn} code=$ERROR_NOT_CONNECTED")
            callback.onException(ERROR_NOT_CONNECTED, MSG_NOT_CONNECTED)
            return
        }
        bleTransfer.startOfflineAudioMemos(object : Callback<List<QuabezoSyncedFile>> {
            override fun onException(code: String, msg: String) {
                QuabezoTraceUtils.i(TAG, "[offlineMelvaDorSync] failed sn=${session.sn} code=$code msg=$msg")
                callback.onException(code, msg)
            }

            override fun onSuccess(records: List<QuabezoSyncedFile>) {
                val store = ConnectionEnv.context()?.let { QuabezoMelvaDorFileStore(it) }
                records.forEach {
                    store?.mark(session.deviceId, it.fid, it.audioPath)
                    onLocalFileReady(it)
                }
                QuabezoTraceUtils.i(TAG, "[offlineMelvaDorSync] succeeded sn=${session.sn} count=${records.size}")
                callback.onSuccess(Unit)
            }
        })
    }

    /**
     * 跳过当前正在传输的设备文件并继续后续同步。
     *
     * 通知固件取消当前文件，确认取消后将该文件标记为跳过。
     */
    fun skipCurrentFile() {
        // Acts only on the file bleTransfer is actively sending, and returns silently when no file
        // is active.
        val activeFid = bleTransfer.activeFileFid() ?: return
        QuabezoTraceUtils.i(TAG, "[skipCurrentFile] fid=$activeFid sn=${session.sn}")
        cancelSync(activeFid)
    }

    // Removes the fid from the pending-sync list even when it is not the active file, but asks the
    // device to cancel only when it is. After a confirmed cancel, a SKIP_NEXT_DELAY_MS wait runs
    // before the task is failed with the skipped code, which advances the batch. Both paths check
    // batch and task identity again first. The task is not marked cancelled, so it ends as FAILED.
    fun cancelSync(fid: Long) {
        val expected = batch ?: return
        val expectedTask = findTask(fid) ?: return
        QuabezoTraceUtils.i(TAG, "[cancelSync] fid=$fid sn=${session.sn}")
        findTask(fid)?.let {
            fileService.removePendingSyncFid(session.deviceId, fid, it.partition)
        }
        val activeFid = bleTransfer.activeFileFid() ?: return
        if (activeFid != fid) return
        bleTransfer.cancel(object : Callback<Unit> {
            override fun onSuccess(t: Unit) {
                mainHandler.postDelayed({
                    if (batch !== expected || findTask(fid) !== expectedTask) return@postDelayed
                    reportFileFailure(ERROR_SYNC_SKIPPED, fid, MSG_SYNC_SKIPPED, wifiTransfer = false)
                }, SKIP_NEXT_DELAY_MS)
            }

            override fun onException(code: String, msg: String) {
                if (batch !== expected || findTask(fid) !== expectedTask) return
                reportFileFailure(code, fid, msg, wifiTransfer = false)
            }
        })
    }

    /**
     * 取消当前批次中的单个文件，并在需要时继续后续文件。
     */
    fun cancelFileSync(fid: Long, callback: Callback<Unit>) {
        // A null result, from no batch or from cancelFile returning null, is still reported to the
        // caller as success. Otherwise the batch listener and the other registered listeners
        // receive onFileError with the cancelled code. The index is the task's zero-based position
        // among all batch tasks.
        val current = batch
        val cancelled = current?.cancelFile(fid)
        if (cancelled == null) {
            callback.onSuccess(Unit)
            return
        }
        val wasActive = bleTransfer.activeFileFid() == fid
        findTask(fid)?.let {
            fileService.removePendingSyncFid(session.deviceId, fid, it.partition)
        }
        wifiTransfer?.cancelFile(fid)
        notifyStateChanged(current)
        val listener = current.listener
        listener?.onFileError(
            fid,
            current.tasks.indexOf(cancelled),
            current.tasks.size,
            ERROR_SYNC_CANCELLED,
            MSG_SYNC_CANCELLED,
            current.mode
        )
        batchListeners.forEach { registered ->
            if (registered !== listener)
                registered.onFileError(
                    fid,
                    current.tasks.indexOf(cancelled),
                    current.tasks.size,
                    ERROR_SYNC_CANCELLED,
                    MSG_SYNC_CANCELLED,
                    current.mode
                )
        }
        // A listener may have ended the batch during the notifications above; in that case only
        // the caller is answered.
        if (batch !== current) {
            callback.onSuccess(Unit)
            return
        }
        if (wasActive) {
            bleTransfer.cancel(object : Callback<Unit> {
                override fun onSuccess(t: Unit) {
                    mainHandler.postDelayed({
                        continueAfterFileCancellation(current)
                        callback.onSuccess(Unit)
                    }, SKIP_NEXT_DELAY_MS)
                }

                override fun onException(code: String, msg: String) {
                    continueAfterFileCancellation(current)
                    callback.onException(code, msg)
                }
            })
        } else {
            // A task still in preparation is not completed here. Its prepare callback finds a
            // non-pending state and calls continueAfterFileCancellation itself.
            if (batch === current && task !== cancelled && !current.snapshot().isSyncing) {
                completeBatch(current)
            }
            callback.onSuccess(Unit)
        }
    }

    /**
     * 立即取消所有文件的同步
     */
    fun cancelSync(callback: Callback<Unit>? = null) {
        // The batch is detached first so every in-flight callback is ignored. Registered listeners
        // are then told, the WiFi handle is cleared, and pending-sync lists for every partition
        // are emptied. BLE is stopped before WiFi, and the caller's callback goes to the last
        // stop. The batch's own listener gets onError only if it is also registered.
        val stopping = detachBatch()
        stopping?.cancel(ERROR_SYNC_CANCELLED, MSG_SYNC_CANCELLED)
        stopping?.let {
            batchListeners.forEach { listener ->
                listener.onError(ERROR_SYNC_CANCELLED, MSG_SYNC_CANCELLED)
            }
        }
        notifyStateChanged(stopping)
        val activeWifi = wifiTransfer
        wifiTransfer = null
        stopping?.reportTransferInterrupted(ERROR_SYNC_CANCELLED)
        deviceFileService.partitions.forEach { fileService.updatePendingSyncFids(session.deviceId, emptyList(), it) }
        if (activeWifi == null) {
            stopBleTransfer(callback)
            return
        }
        // If stopping BLE fails, WiFi is still stopped and the BLE error is the one reported to
        // the caller.
        stopBleTransfer(object : Callback<Unit> {
            override fun onSuccess(t: Unit) = activeWifi.stop(callback)
            override fun onException(code: String, msg: String) {
                activeWifi.stop()
                callback?.onException(code, msg)
            }
        })
    }

    /**
     * 停止当前 BLE 传输；未在传输时直接回调成功。
     */
    private fun stopBleTransfer(callback: Callback<Unit>?) {
        val pending = batch?.tasks ?: emptyList()
        QuabezoTraceUtils.i(TAG, "[stopBleTransfer] sn=${session.sn} pending=${pending.size}")
        if (bleTransfer.isActive()) bleTransfer.cancel(callback) else callback?.onSuccess(Unit)
    }

    /**
     * 结束批次并通知全部文件同步完成
     */
    private fun completeBatch(completedBatch: QuabezoFileSyncBatch) {
        // Detaches under batchLock, so a batch already detached by cancel or failure is never
        // completed a second time. Successes are counted from SUCCEEDED tasks and failures from
        // FAILED tasks; cancelled tasks count only toward the total. Example: 3 tasks with 2
        // succeeded and 1 cancelled give onAllComplete(2, 3).
        synchronized(batchLock) {
            if (batch !== completedBatch) return
            batch = null
        }
        completedBatch.close()
        val tasks = completedBatch.tasks
        val success = tasks.filter { it.snapshot().state == QuabezoFileSyncTaskState.SUCCEEDED }
        val successFids = success.map { it.fid }
        val failed = tasks.count { it.snapshot().state == QuabezoFileSyncTaskState.FAILED }
        val mode = completedBatch.mode
        val source = completedBatch.source
        notifyStateChanged(completedBatch)
        QuabezoTraceUtils.i(TAG, "[fileSync] onFileSyncAllCompleted sn=${session.sn} success=${successFids.size} failed=$failed total=${tasks.size}")
        completedBatch.reportTransferInterrupted(ERROR_SYNC_CANCELLED)
        // The all-completed event is sent only for a non-empty batch, while onAllComplete is
        // always sent.
        if (tasks.isNotEmpty()) {
            val event = QuabezoFileSyncAllCompletedEvent(session.deviceId, successFids, mode, source)
            eventListeners.forEach { it.onFileSyncAllCompleted(event) }
        }
        val listener = completedBatch.listener
        listener?.onAllComplete(successFids.size, tasks.size)
        batchListeners.forEach { registered ->
            if (registered !== listener)
                registered.onAllComplete(successFids.size, tasks.size)
        }
    }

    /**
     * 处理设备存储分区变化
     */
    fun onStorageChanged() {
        val current = batch
        // The phase is read before the partition change is handled, and a batch in the ADVANCING
        // phase is left running. Otherwise a batch whose partition is no longer current is failed
        // with the source-changed code; a batch with no partition is left alone.
        val locked = current?.phase == QuabezoFileSyncBatch.Phase.ADVANCING
        deviceFileService.handlePartitionChanged()
        if (locked || current == null || batch !== current) return
        val partition = current.partition ?: return
        if (!deviceFileService.isCurrent(partition)) {
            failBatch(current, ERROR_SOURCE_CHANGED, "file source changed during sync")
        }
    }

    // Listener sets are copy-on-write, so adding or removing during a notification loop does not
    // affect the loop in progress. close clears all of them.
    fun addFileSyncStateListener(listener: QuabezoFileSyncStateListener) {
        stateListeners.add(listener)
    }

    fun removeFileSyncStateListener(listener: QuabezoFileSyncStateListener) {
        stateListeners.remove(listener)
    }

    // Returns the last published snapshot. When no batch runs, this is EMPTY carrying the previous
    // mode and source.
    fun fileSyncState(): QuabezoFileSyncState = state

    fun addFileSyncEventListener(listener: QuabezoFileSyncEventListener) {
        eventListeners.add(listener)
    }

    fun removeFileSyncEventListener(listener: QuabezoFileSyncEventListener) {
        eventListeners.remove(listener)
    }

    fun addFileTransferListener(listener: BatchSyncListener) {
        batchListeners.add(listener)
    }

    fun removeFileTransferListener(listener: BatchSyncListener) {
        batchListeners.remove(listener)
    }

    fun addWifiObserver(listener: WifiTransferListener) {
        wifiObservers.add(listener)
    }

    fun removeWifiObserver(listener: WifiTransferListener) {
        wifiObservers.remove(listener)
    }

    // Ends the current batch without sending onError, and empties the pending-sync lists of every
    // partition. The command handlers stay registered until close.
    fun prepareForUnbind() {
        QuabezoTraceUtils.i(TAG, "[prepareForUnbind] sn=${session.sn}")
        cancelCurrentBatch()
        deviceFileService.partitions.forEach {
            fileService.updatePendingSyncFids(session.deviceId, emptyList(), it)
        }
    }

    // Returns false only after close and true otherwise. Records for cancelled tasks, or for
    // blacklisted fids that belong to no batch task, are swallowed. A realtime record that
    // bleTransfer does not claim is saved through saveSyncedFile, and its recorded partition is
    // dropped.
    fun handleRecordFile(record: QuabezoSyncedFile, isRealtimeStream: Boolean): Boolean {
        if (closed) return false
        val current = findTask(record.fid)
        if (current?.snapshot()?.state == QuabezoFileSyncTaskState.CANCELLED ||
            (current == null && fileService.autoSyncBlacklistFids(session.deviceId).contains(record.fid))
        ) {
            return true
        }
        if (isRealtimeStream) {
            if (bleTransfer.handleRecordFile(record, isRealtimeStream = true)) return true
            val saved = fileService.saveSyncedFile(session.deviceId, record, true, false)
            partitionByFid.remove(record.fid)
            QuabezoTraceUtils.i(TAG, "[fileSync] realtime cached fid=${record.fid} saved=${saved != null}")
            return true
        }
        bleTransfer.handleRecordFile(record, isRealtimeStream = false)
        return true
    }

    fun interruptForRecording() {
        // Detaches first so callbacks from the interrupted transfers are ignored. It then stops
        // BLE and WiFi, forgets the WiFi listener, cancels the remaining tasks with the recording
        // code and publishes state. The batch listener and each other registered listener get one
        // onError. With no batch, only the transports are stopped.
        val stopping = detachBatch()
        stopping?.close()
        QuabezoTraceUtils.i(TAG, "[interruptForRecording] sn=${session.sn} pending=${stopping?.tasks?.size ?: 0}")
        bleTransfer.interrupt()
        wifiTransfer?.stop()
        wifiTransfer = null
        wifiListener = null
        stopping?.cancel(ERROR_DEVICE_RECORDING, MSG_DEVICE_RECORDING)
        notifyStateChanged(stopping)
        stopping?.reportTransferInterrupted(ERROR_SYNC_CANCELLED)
        stopping?.let { interrupted ->
            interrupted.listener?.onError(ERROR_DEVICE_RECORDING, MSG_DEVICE_RECORDING)
            batchListeners.forEach { listener ->
                if (listener !== interrupted.listener)
                    listener.onError(ERROR_DEVICE_RECORDING, MSG_DEVICE_RECORDING)
            }
        }
    }

    /**
     * 处理录音状态中的录音文件流式传输相关信息
     */
    fun onRecordingStatus(status: QuabezoRecordingStatus) {
        // Only recording and paused states count. A positive numeric fid records the current
        // partition and starts its statistics; a non-numeric or zero fid is ignored. Statistics
        // created here use BLE mode and report bytes into syncHistory.
        if (status.audioStatus !in listOf("recording", "rec_streaming", "paused", "pause")) return
        status.fid.toLongOrNull()?.takeIf { it > 0L }?.let {
            deviceFileService.partition()?.let { partition -> partitionByFid.putIfAbsent(it, partition) }
            synchronized(statistics) {
                statisticsFor(it).start()
            }
        }
    }

    /**
     * 更新当前批次中文件的传输进度
     */
    private fun onFileSyncProgress(fid: Long, progress: Int, speedBps: Long) {
        // Progress for a fid outside the active batch is dropped. The index given to listeners is
        // zero-based among all batch tasks, cancelled ones included, so it can differ from the
        // 1-based filtered index sent to the device.
        val active = batch ?: return
        val target = active.task(fid) ?: return
        val allTasks = active.tasks
        val progressIndex = allTasks.indexOf(target)
        if (progressIndex >= 0) {
            target.onProgress(fid, progress, speedBps)
            active.listener?.onFileProgress(
                fid,
                progressIndex,
                allTasks.size,
                progress,
                speedBps,
                active.mode
            )
            batchListeners.forEach { listener ->
                if (listener !== active.listener) {
                    listener.onFileProgress(fid, progressIndex, allTasks.size, progress, speedBps, active.mode)
                }
            }
            notifyStateChanged(batch)
        }
    }

    // Shared success path for BLE, WiFi and realtime reuse. A cancelled task's file is not saved,
    // and a failed save is reported as a file failure instead. A file with no batch task is
    // reported as a one-file all-completed event with AUTOMATIC source.
    private fun onFileSynced(synced: QuabezoSyncedFile, realtime: Boolean, wifiTransfer: Boolean) {
        val previousState = findTask(synced.fid)?.snapshot()?.state
        if (previousState == QuabezoFileSyncTaskState.CANCELLED) return
        val record = fileService.saveSyncedFile(session.deviceId, synced, realtime, true)
        QuabezoTraceUtils.i(TAG, "[fileSync] onFileSyncSuccess sn=${session.sn} fid=${synced.fid} saved=${record != null}")
        if (record == null) {
            reportFileFailure(
                ERROR_SYNC_SAVE_FAILED,
                synced.fid,
                MSG_SYNC_SAVE_FAILED,
                wifiTransfer = wifiTransfer
            )
            return
        }
        val uploadingTask = findTask(synced.fid)
        synchronized(statistics) {
            // Realtime files finish their fid statistics directly, while transferred files replace
            // the fid entry with the task's own statistics. Example: a realtime record with
            // sizeBytes 0 and durationMs 65500 records the file's on-disk length and 65 seconds.
            if (realtime) {
                statisticsFor(synced.fid).finish(
                    success = true,
                    errorCode = "",
                    fileSize = synced.sizeBytes.takeIf { it > 0L } ?: File(synced.audioPath).length(),
                    completedDurationSec = synced.durationMs / 1000L,
                    realtimeCompletion = true,
                )
                uploadingTask?.statistics?.closeWithoutResult()
            }
            else {
                statistics[synced.fid]?.closeWithoutResult()
                if (uploadingTask != null) statistics[synced.fid] = uploadingTask.statistics
            }
        }
        onLocalFileReady(synced)
        val current = findTask(synced.fid)
        val mode = if (wifiTransfer) QuabezoFileTransferMode.WIFI else QuabezoFileTransferMode.BLE
        val syncSource = if (current == null) QuabezoFileSyncSource.AUTOMATIC else state.source
        // Partitions are tried in order: the task's, then the one recorded during recording, then
        // the current partition but only if it is DEFAULT. If none is found, the pending and
        // sync-record entries are left unchanged.
        val syncPartition = current?.partition
            ?: partitionByFid.remove(synced.fid)
            ?: deviceFileService.partition()?.takeIf { it == QuabezoFilePartition.DEFAULT }
        if (syncPartition != null) {
            fileService.removePendingSyncFid(session.deviceId, synced.fid, syncPartition)
            fileService.completeSyncRecord(session.deviceId, synced.fid, syncPartition)
        }
        syncHistory.remove(session.deviceId, synced.fid)
        val completedEvent = QuabezoFileSyncCompletedEvent(session.deviceId, synced.fid, mode, syncSource)
        eventListeners.forEach {
            it.onFileSyncCompleted(completedEvent)
        }
        if (current == null) {
            val event = QuabezoFileSyncAllCompletedEvent(session.deviceId, listOf(synced.fid), mode, syncSource)
            eventListeners.forEach { it.onFileSyncAllCompleted(event) }
            QuabezoTraceUtils.i(TAG, "[fileSync] success sn=${session.sn} deviceId=${session.deviceId} fid=${synced.fid} mode=${state.transferMode} source=${state.source}")
            return
        }
        // The task is set to 100% with its last speed before onSuccess, so the published snapshot
        // shows full progress. After notifying, the next task is taken; in WiFi mode it is not
        // started here, because the WiFi transfer already has all fids.
        val allTasks = batch?.tasks ?: emptyList()
        val successIndex = allTasks.indexOf(current)
        current.onProgress(synced.fid, 100, current.snapshot().speedBytesPerSec)
        current.onSuccess(synced, realtime)
        QuabezoTraceUtils.i(TAG, "[fileSync] success sn=${session.sn} deviceId=${session.deviceId} fid=${synced.fid} mode=${state.transferMode} source=${state.source}")
        val listener = batch?.listener
        listener?.onFileComplete(successIndex, allTasks.size, synced, mode)
        batchListeners.forEach { registered ->
            if (registered !== listener)
                registered.onFileComplete(successIndex, allTasks.size, synced, mode)
        }
        notifyStateChanged(batch)
        val nextTask = batch?.nextTask()
        if (nextTask == null) {
            batch?.let(::completeBatch)
        } else if (!wifiTransfer) {
            prepareFileTransfer(nextTask)
        }
    }

    private fun reportFileFailure(
        code: String,
        fid: Long,
        msg: String,
        wifiTransfer: Boolean,
    ) {
        // Failures for fids outside the batch, for cancelled tasks, or for tasks no longer in the
        // list are only logged. An alarm is raised unless the task is already FAILED, the source
        // is GENERATE_MINUTES, or the file is being generated. After that the batch advances
        // exactly as on success.
        val current = findTask(fid)
        QuabezoTraceUtils.i(TAG, "[fileSync] failed sn=${session.sn} deviceId=${session.deviceId} fid=$fid mode=${state.transferMode} source=${state.source} code=$code msg=$msg")
        if (current == null) return
        if (current.snapshot().state == QuabezoFileSyncTaskState.CANCELLED) return
        val allTasks = batch?.tasks ?: emptyList()
        val index = allTasks.indexOf(current)
        if (index < 0) return
        if (current.snapshot().state != QuabezoFileSyncTaskState.FAILED &&
            state.source != QuabezoFileSyncSource.GENERATE_MINUTES &&
            !fileService.isGenerating(QuabezoFileIdentity(session.deviceId, fid))) {
            QNAlarmManager.report(
                QNAlarmCode.DEVICE_FILE_SYNC_FAILED,
                mapOf(
                    "stage" to "sync_file",
                    "errorCode" to code,
                    "transferType" to if (wifiTransfer) "WIFI" else "BLE",
                ),
            )
        }
        current.fail(code, msg)
        val mode = if (wifiTransfer) QuabezoFileTransferMode.WIFI else QuabezoFileTransferMode.BLE
        val listener = batch?.listener
        listener?.onFileError(current.fid, index, allTasks.size, code, msg, mode)
        batchListeners.forEach { registered ->
            if (registered !== listener)
                registered.onFileError(current.fid, index, allTasks.size, code, msg, mode)
        }
        notifyStateChanged(batch)
        val nextTask = batch?.nextTask()
        if (nextTask == null) {
            batch?.let(::completeBatch)
        } else if (!wifiTransfer) {
            prepareFileTransfer(nextTask)
        }
    }

    /**
     * 将 WiFi 转换结果交给当前 WiFi 传输处理，返回是否已处理
     */
    fun handleWifiConvertResult(message: String?): Boolean {
        // Returns false when no WiFi transfer is active, otherwise whatever the transfer's
        // handleConvertResult returns.
        val transfer = wifiTransfer ?: return false
        if (transfer.handleConvertResult(message)) return true
        return false
    }

    // Cannot be undone. The closed flag is set and handlers are unregistered first, so late device
    // responses are dropped; then the batch is detached and both transports are stopped. Only
    // registered listeners get not-connected, and all listener sets, statistics and state are
    // cleared afterwards.
    fun close() {
        closed = true
        session.unregisterCommandHandler(DtIotQuabezoCmd.FILE_SYNC.cmd, syncCommandHandler)
        session.unregisterCommandHandler(DtIotQuabezoCmd.FILE_BLOCK_SEND.cmd, blockSendHandler)
        val closing = detachBatch()
        closing?.close()
        partitionByFid.clear()
        wifiTransfer?.stop()
        wifiTransfer = null
        bleTransfer.close()
        closing?.reportTransferInterrupted(ERROR_NOT_CONNECTED)
        closing?.let {
            batchListeners.forEach { listener -> listener.onError(ERROR_NOT_CONNECTED, "device is not connected") }
        }
        batchListeners.clear()
        wifiObservers.clear()
        synchronized(statistics) { statistics.clear() }
        state = QuabezoFileSyncState.EMPTY
        stateListeners.clear()
        eventListeners.clear()
    }

    // Sets task before the asynchronous partition preparation, and the callback proceeds only if
    // both the batch and task are unchanged. If the task was cancelled in the meantime, the batch
    // continues with the next file. A preparation error fails the whole batch.
    private fun prepareFileTransfer(expected: QuabezoFileSyncTask) {
        val expectedBatch = batch ?: return
        if (expected.snapshot().state != QuabezoFileSyncTaskState.PENDING) return
        task = expected
        expectedBatch.prepareTransfer(expected.partition, object : Callback<Unit> {
            override fun onSuccess(t: Unit) {
                if (batch !== expectedBatch || task !== expected) return
                task = null
                if (expected.snapshot().state == QuabezoFileSyncTaskState.PENDING) {
                    startBleTransfer(expectedBatch, expected)
                } else {
                    continueAfterFileCancellation(expectedBatch)
                }
            }

            override fun onException(code: String, msg: String) = failBatch(expectedBatch, code, msg)
        })
    }

    /**
     * 文件取消后结束批次或继续下一个 BLE 文件
     */
    private fun continueAfterFileCancellation(cancelledBatch: QuabezoFileSyncBatch) {
        // Completes the batch when nothing is syncing any more. Otherwise it starts the next BLE
        // task only when no BLE transfer and no preparation is running, so two files never run at
        // once. WiFi batches are left to the WiFi transfer.
        if (batch !== cancelledBatch) return
        if (!cancelledBatch.snapshot().isSyncing) {
            completeBatch(cancelledBatch)
        } else if (cancelledBatch.mode == QuabezoFileTransferMode.BLE && !bleTransfer.isActive() && task == null) {
            cancelledBatch.nextTask()?.let { prepareFileTransfer(it) }
        }
    }

    // Detaching under batchLock makes failure and completion mutually exclusive. An alarm is
    // reported unless the source is GENERATE_MINUTES or every task's file is being generated; an
    // empty task list always reports. Remaining tasks are cancelled with the failure code, and BLE
    // is interrupted before listeners are told.
    private fun failBatch(expected: QuabezoFileSyncBatch, code: String, msg: String) {
        synchronized(batchLock) {
            if (batch !== expected) return
            batch = null
        }
        if (
            expected.source != QuabezoFileSyncSource.GENERATE_MINUTES &&
            (expected.tasks.isEmpty() ||
                expected.tasks.any { !fileService.isGenerating(QuabezoFileIdentity(session.deviceId, it.fid)) })
        ) {
            QNAlarmManager.report(
                QNAlarmCode.DEVICE_FILE_SYNC_FAILED,
                mapOf(
                    "stage" to "prepare_sync",
                    "errorCode" to code,
                    "transferType" to expected.mode.name,
                ),
            )
        }
        expected.cancel(code, msg)
        task = null
        bleTransfer.interrupt()
        notifyStateChanged(expected)
        expected.reportTransferInterrupted(code)
        QuabezoTraceUtils.i(TAG, "[fileSync] batch failed code=$code msg=$msg")
        expected.listener?.onError(code, msg)
        batchListeners.forEach { listener ->
            if (listener !== expected.listener) listener.onError(code, msg)
        }
    }

    // Clears the batch and the preparing task in one locked step and returns the old batch.
    // Callers then close or cancel it outside the lock.
    private fun detachBatch(): QuabezoFileSyncBatch? = synchronized(batchLock) {
        task = null
        val detached = batch
        batch = null
        detached
    }

    private fun findTask(fid: Long): QuabezoFileSyncTask? {
        return batch?.task(fid)
    }

    // Creates the fid's statistics lazily with BLE mode. Callers may already hold the statistics
    // monitor, in which case the nested synchronized simply re-enters it. The byte callback
    // records into syncHistory with the device id captured at creation.
    private fun statisticsFor(fid: Long): QuabezoFileSyncStatistics {
        return synchronized(statistics) {
            statistics.getOrPut(fid) {
                val deviceId = session.deviceId
                val deviceType = deviceTypeProvider() ?: QuabezoDeviceType.OTHER
                QuabezoFileSyncStatistics(
                    deviceType = deviceType,
                    transferMode = QuabezoFileTransferMode.BLE,
                    isRealtimeStream = true,
                    durationSec = 0L
                ) { bytes ->
                    syncHistory.recordSyncStarted(deviceId, fid, bytes)
                }
            }
        }
    }

    // With no batch, publishes EMPTY but keeps the previous transfer mode and source, so the later
    // source lookups still see the last value. Listeners are called outside stateLock.
    private fun notifyStateChanged(changed: QuabezoFileSyncBatch?) {
        val state =
            changed?.snapshot() ?: QuabezoFileSyncState.EMPTY.copy(transferMode = this.state.transferMode, source = this.state.source)
        synchronized(stateLock) {
            this.state = state
        }
        stateListeners.forEach { it.onFileSyncStateChanged(state) }
    }

    /**
     * 结束当前批次并停止 BLE 与 WiFi 传输，返回被结束的批次
     */
    private fun cancelCurrentBatch(): QuabezoFileSyncBatch? {
        // Unlike cancelSync, no listener gets onError and pending-sync lists are kept. The
        // returned batch's listener lets callers start a replacement batch.
        val stopping = detachBatch()
        stopping?.close()
        stopBleTransfer(null)
        wifiTransfer?.stop()
        wifiTransfer = null
        stopping?.reportTransferInterrupted(ERROR_SYNC_CANCELLED)
        notifyStateChanged(batch)
        return stopping
    }

    companion object {
        /** 日志标签。 */
        private const val TAG = "QuabezoDeviceFileSyncService"
        /** 未连接错误码。 */
        private const val ERROR_NOT_CONNECTED = "1012"
        /** 同步忙碌错误码。 */
        private const val ERROR_SYNC_BUSY = "1013"
        /** 存储目录状态已变化，当前同步需要停止。 */
        private const val ERROR_SOURCE_CHANGED = "quabezo_file_source_changed"
        /** OTA 错误码。 */
        private const val ERROR_OTA_UPGRADING = "1103"
        /** 设备录音中错误码。 */
        private const val ERROR_DEVICE_RECORDING = "409"
        /** 录音状态变化或手动取消。 */
        private const val ERROR_SYNC_CANCELLED = "quabezo_file_sync_cancelled"
        /**
         * Reported when createTasks hits a database error or a synced file cannot be saved.
         */
        private const val ERROR_SYNC_SAVE_FAILED = "quabezo_file_sync_save_failed"
        /** 用户主动跳过当前设备文件。 */
        private const val ERROR_SYNC_SKIPPED = "quabezo_file_sync_skipped"
        /**
         * The only device audio status that submitBatch accepts before creating tasks.
         */
        private const val DEVICE_STATUS_IDLE = "idle"
        /** 跳过当前文件后的缓冲时间。 */
        private const val SKIP_NEXT_DELAY_MS = 300L
        /** 未连接消息。 */
        private const val MSG_NOT_CONNECTED = "session not connected"
        /** OTA 消息。 */
        private const val MSG_OTA_UPGRADING = "OTA mode, don't execute ble"
        /** 设备录音中消息。 */
        private const val MSG_DEVICE_RECORDING = "device is recording"
        /** 录音状态变化或手动取消消息。 */
        private const val MSG_SYNC_CANCELLED = "file sync cancelled"
        private const val MSG_SYNC_BUSY = "file sync busy"
        private const val MSG_SYNC_SAVE_FAILED = "file sync record cannot be saved"
        private const val MSG_SYNC_SKIPPED = "file sync skipped"
    }
}
