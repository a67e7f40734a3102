/*
 * Collects client log archives for requested time ranges, uploads them, and then tells the server
 * each upload is done. Most work runs on one executor, which by default is a single shared worker
 * thread, so the account id, ready flag, epoch, request sets and receipts are handled one task at
 * a time. When the RPC connection reaches READY, the service resends receipts the server has not
 * yet acknowledged and pulls pending upload records. Each pending range goes through
 * archiveUpload, whose transport uploads the archive and persists a receipt; sendReceiptDone then
 * reports it. Callbacks compare the generation and account they captured, so results from an older
 * session are dropped.
 */
package com.obtaren.qwnote.framework.diagnostics.clientlog

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.account.LoginStateListener
import com.obtaren.qwnote.base.holmes.QNHolmesUploadCallback
import com.obtaren.qwnote.base.holmes.QNHolmesUploadError
import com.obtaren.qwnote.base.holmes.QNHolmesUploadResult
import com.obtaren.qwnote.base.holmes.QNHolmesUploadTransport
import com.obtaren.qwnote.base.holmes.QNHolmesUploadTransportCallback
import com.obtaren.qwnote.base.holmes.QNHolmesUploader
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ApplyUploadUrlRequestModel
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ClientLogIService
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ListUploadRecordsRequestModel
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ListUploadRecordsResultModel
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.UploadLogDoneRequestModel
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.UploadLogDoneResultModel
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.LiteRpcConnectionState
import com.obtaren.qwnote.rpc.LiteRpcConnectionStateListener
import com.obtaren.qwnote.rpc.LiteRpcLog
import com.obtaren.qwnote.rpc.LiteSubscription
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The function parameters default to the LiteRPC singleton and QNHolmesUploader, and can be
 * swapped to drive the service without a live connection.
 */
internal class ClientLogCollectionServiceImpl(
    private val accountService: AccountService,
    private val clientLogService: ClientLogIService,
    private val uploadTransport: ClientLogUploadTransport,
    private val receiptStore: ClientLogReceiptStore,
    private val executor: Executor = WORKER,
    private val connectionState: () -> LiteRpcConnectionState = LiteRPC.instance::connectionState,
    private val observeConnection: (LiteRpcConnectionStateListener) -> LiteSubscription = LiteRPC.instance::addConnectionStateListener,
    private val archiveUpload: (start: Long, end: Long, QNHolmesUploadTransport, QNHolmesUploadCallback) -> Unit =
        QNHolmesUploader::uploadRange,
) : ClientLogCollectionService {

    /**
     * Once set by close this is never cleared, and isCurrent treats every session as stale from
     * then on.
     */
    @Volatile
    private var closed = false

    /**
     * Guarded by the object lock, so listeners and the global transport are registered at most
     * once.
     */
    private var started = false

    /**
     * Each login change and close increments this; work that captured an older value fails
     * isCurrent and stops.
     */
    @Volatile
    private var generation = 0L
    private var subscription: LiteSubscription? = null
    private var accountId = ""
    /**
     * True only after a full sync under the current READY connection; collectRange and
     * sendReceiptDone do nothing while it is false.
     */
    private var ready = false
    /**
     * Incremented on every READY sync; a failed call is retried at once only if the epoch moved on
     * after the call started.
     */
    private var syncEpoch = 0L
    /**
     * Command ids already started in this epoch, shared by uploads and done calls, so each command
     * is tried once per epoch; cleared on sync and on rebind.
     */
    private val requestedCommandIds = HashSet<String>()
    /**
     * Account and command pairs with a call still outstanding; entries leave only through
     * callbacks, since rebindAccount does not clear this set.
     */
    private val inFlight = HashSet<Pair<String, String>>()
    /**
     * Receipts of the current account keyed by command id, reloaded from receiptStore on every
     * rebind.
     */
    private val receipts = HashMap<String, ClientLogReceipt>()

    /**
     * Bumps the generation under the lock first, so every captured session is already stale before
     * the reload task is queued.
     */
    private val loginListener = LoginStateListener {
        synchronized(this@ClientLogCollectionServiceImpl) {
            generation++
        }
        executor.execute { reloadAndSync() }
    }

    @Synchronized
    override fun start() {
        if (started || closed) return
        started = true
        // The upload transport is set process-wide on QNHolmesUploader, and close resets it to
        // null.
        QNHolmesUploader.setUploadTransport(uploadTransport)
        accountService.addLoginStateListener(loginListener)
        subscription = observeConnection(LiteRpcConnectionStateListener { state ->
            executor.execute { syncWithConnection(state) }
        })
        // accountId starts empty, so with a signed-in user "u1" the first run rebinds before
        // syncing.
        executor.execute {
            if (accountId != accountService.currentAccountId()) {
                rebindAccount()
            }
            syncWithConnection(connectionState())
        }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        // Incrementing the generation here makes every pending callback skip its state changes.
        generation++
        subscription?.unsubscribe()
        subscription = null
        accountService.removeLoginStateListener(loginListener)
        QNHolmesUploader.setUploadTransport(null)
        uploadTransport.close()
    }

    override fun collect(commandId: String, fromMillis: Long, toMillis: Long) {
        // Account and generation are read on the caller's thread, so a request made before a login
        // change is dropped.
        val callerAccountId = accountService.currentAccountId()
        val callerGeneration = generation
        executor.execute {
            if (!isCurrent(callerGeneration, callerAccountId)) return@execute
            if (accountId != accountService.currentAccountId()) {
                rebindAccount()
            }
            collectRange(commandId, fromMillis, toMillis)
        }
    }

    private fun syncWithConnection(state: LiteRpcConnectionState) {
        if (closed) return
        if (accountId != accountService.currentAccountId()) {
            rebindAccount()
        }
        // Clearing ready on any other state makes the next READY run a full sync again.
        if (state != LiteRpcConnectionState.READY) {
            ready = false
            return
        }
        // Repeated READY events within one connection do nothing.
        if (ready) return
        val sessionAccountId = accountId
        val sessionGeneration = generation
        if (!isCurrent(sessionGeneration, sessionAccountId)) return
        // The queued event may be outdated, so the live state is checked again.
        if (connectionState() != LiteRpcConnectionState.READY) return
        ready = true
        syncEpoch++
        requestedCommandIds.clear()
        val sessionEpoch = syncEpoch
        // Unacknowledged receipts are resent before the pull, so those commands only need their
        // done call, not a new upload.
        receipts.values
            .filterNot(ClientLogReceipt::acknowledged)
            .toList()
            .forEach(::sendReceiptDone)
        LiteRpcLog.i(TAG, "[pull][start] epoch=$syncEpoch")
        clientLogService.listUploadRecords(
            ListUploadRecordsRequestModel(),
            object : RpcRequestHandler<ListUploadRecordsResultModel?>() {
                override fun onLoadSuccess(result: ListUploadRecordsResultModel?) {
                    executor.execute {
                        // A response from an older sync or session is ignored.
                        if (!isCurrent(sessionGeneration, sessionAccountId) || sessionEpoch != syncEpoch) return@execute
                        LiteRpcLog.i(TAG, "[pull][success] count=${result?.records?.size ?: 0}")
                        result?.records.orEmpty()
                            // Only records still waiting for an upload are collected again.
                            .filter {
                                // For example, status UPLOADING with commandStatus FAILED is
                                // collected, while status UPLOADED is not.
                                it.status in setOf("NOT_UPLOADED", "UPLOADING") &&
                                    it.commandStatus in setOf("PENDING", "FAILED")
                            }
                            .forEach {
                                // Records with a missing start or end time are skipped; a null
                                // command id becomes blank and collectRange rejects it.
                                collectRange(
                                    it.commandId.orEmpty(), it.logStartTimeMs ?: return@forEach,
                                    it.logEndTimeMs ?: return@forEach
                                )
                            }
                    }
                }

                override fun onException(code: String, reason: String, throwable: Throwable?) {
                    // Nothing is retried here; the next READY sync pulls again.
                    LiteRpcLog.w(TAG, "[pull][failed] code=$code; wait for next READY")
                }
            })
    }

    private fun collectRange(commandId: String, fromMillis: Long, toMillis: Long) {
        if (!ready || !isCurrent(generation, accountId) || connectionState() != LiteRpcConnectionState.READY) return
        // The end of the range must stay at least one day below Long.MAX_VALUE.
        if (commandId.isBlank() || fromMillis <= 0 || toMillis < fromMillis ||
            toMillis > Long.MAX_VALUE - 86_400_000L
        ) {
            LiteRpcLog.w(TAG, "[collect] invalid command or time range")
            return
        }
        // A saved receipt means the file is already uploaded, so only the done call is needed, and
        // it is skipped once acknowledged.
        receipts[commandId]?.let {
            if (!it.acknowledged) sendReceiptDone(it)
            return
        }
        val key = accountId to commandId
        // Both checks apply: an outstanding call for this pair, or a command already tried in this
        // epoch, stops a duplicate upload.
        if (key in inFlight || !requestedCommandIds.add(commandId)) return
        inFlight.add(key)
        val sessionAccountId = accountId
        val sessionGeneration = generation
        val sessionEpoch = syncEpoch
        LiteRpcLog.i(TAG, "[collect][start] commandId=$commandId fromMs=$fromMillis toMs=$toMillis")
        // The transport carries the session captured here, so an upload started before a login
        // change fails in submitUpload.
        val transport = QNHolmesUploadTransport { file, callback ->
            submitUpload(sessionAccountId, sessionGeneration, commandId, file, callback)
        }
        archiveUpload(
            fromMillis, toMillis, transport,
            object : QNHolmesUploadCallback {
                override fun onSuccess(result: QNHolmesUploadResult) {
                    executor.execute {
                        // The in-flight entry is freed even for a stale session, so the key can
                        // never stay blocked.
                        inFlight.remove(key)
                        if (!isCurrent(generation, sessionAccountId)) return@execute
                        // Releasing the command id lets sendReceiptDone claim it in the same epoch
                        // for the receipt that submitUpload stored.
                        requestedCommandIds.remove(commandId)
                        receipts[commandId]?.let(::sendReceiptDone)
                    }
                }

                override fun onFailure(error: QNHolmesUploadError) {
                    executor.execute {
                        inFlight.remove(key)
                        if (!isCurrent(generation, sessionAccountId)) return@execute
                        LiteRpcLog.w(TAG, "[collect][failed] commandId=$commandId code=${error.code}")
                        // Within the same epoch the command id stays claimed, so the range waits
                        // for the next sync.
                        if (sessionEpoch != syncEpoch) collectRange(commandId, fromMillis, toMillis)
                    }
                }
            })
    }

    private fun submitUpload(
        accountId: String,
        generation: Long,
        commandId: String,
        file: File,
        callback: QNHolmesUploadTransportCallback,
    ) {
        executor.execute {
            // A session change between queuing and running fails the upload instead of sending
            // data for another account.
            if (!isCurrent(generation, accountId)) {
                callback.onFailure("client_log_account_changed", "Account session changed")
                return@execute
            }
            // The last argument is a check of the captured session that the transport receives
            // along with the file.
            uploadTransport.upload(
                file,
                ApplyUploadUrlRequestModel().apply { this.commandId = commandId },
                object : QNHolmesUploadTransportCallback {
                    override fun onProgress(progress: Int) = callback.onProgress(progress)
                    override fun onSuccess(logId: String, objectKey: String) {
                        executor.execute {
                            // Persist the receipt before reporting the upload as successful.
                            val receipt = ClientLogReceipt(commandId, logId, System.currentTimeMillis())
                            // The receipt is saved under the captured account even if the session
                            // has since changed.
                            val persisted = receiptStore.save(accountId, receipt)
                            // The in-memory map takes the receipt only while the service is open
                            // and the account still matches.
                            if (isCurrent(this@ClientLogCollectionServiceImpl.generation, accountId)) {
                                receipts[commandId] = receipt
                            }
                            // If saving fails, the receipt stays in memory, but the archive
                            // uploader is told the upload failed.
                            if (persisted) {
                                callback.onSuccess(logId, objectKey)
                            } else {
                                LiteRpcLog.e(TAG, "[receipt] persist failed; retain ZIP and in-memory receipt")
                                callback.onFailure(
                                    "client_log_receipt_persist_failed",
                                    "Unable to persist log receipt"
                                )
                            }
                        }
                    }

                    override fun onFailure(code: String, message: String) = callback.onFailure(code, message)
                },
                { isCurrent(generation, accountId) })
        }
    }

    /**
     * Reports a stored receipt to the server and, on success, saves it as acknowledged.
     */
    private fun sendReceiptDone(receipt: ClientLogReceipt) {
        val commandId = receipt.commandId
        if (!ready || !isCurrent(generation, accountId) || connectionState() != LiteRpcConnectionState.READY) return
        if (receipt.acknowledged) return
        val key = accountId to commandId
        // Claims the command id for this epoch, just as collectRange does, so only one done call
        // is sent per sync.
        if (key in inFlight || !requestedCommandIds.add(commandId)) return
        inFlight.add(key)
        val sessionAccountId = accountId
        val sessionEpoch = syncEpoch
        LiteRpcLog.i(TAG, "[done][start] commandId=$commandId")
        clientLogService.uploadLogDone(
            UploadLogDoneRequestModel().apply {
                this.commandId = commandId
                logId = receipt.logId
            },
            object : RpcRequestHandler<UploadLogDoneResultModel?>() {
                override fun onLoadSuccess(result: UploadLogDoneResultModel?) {
                    executor.execute {
                        // Mark the receipt acknowledged once the server accepts it.
                        val acknowledgedReceipt = receipt.copy(acknowledged = true)
                        // A failed save is only logged; the in-memory receipt is still marked
                        // acknowledged below.
                        if (!receiptStore.save(sessionAccountId, acknowledgedReceipt)) {
                            LiteRpcLog.e(TAG, "[receipt] completion persist failed")
                        }
                        // Removed before the session check, as in collectRange.
                        inFlight.remove(key)
                        if (!isCurrent(generation, sessionAccountId)) return@execute
                        receipts[commandId] = acknowledgedReceipt
                        LiteRpcLog.i(TAG, "[done][success] commandId=$commandId closed=${result?.closed}")
                    }
                }

                override fun onException(code: String, reason: String, throwable: Throwable?) {
                    executor.execute {
                        inFlight.remove(key)
                        if (!isCurrent(generation, sessionAccountId)) return@execute
                        LiteRpcLog.w(TAG, "[done][failed] commandId=$commandId code=$code")
                        // Retried at once only when a newer sync began; otherwise it waits for the
                        // next READY.
                        if (sessionEpoch != syncEpoch) sendReceiptDone(receipt)
                    }
                }
            })
    }

    /**
     * Rebinds even for the same account, because a login event has already made earlier work
     * stale.
     */
    private fun reloadAndSync() {
        rebindAccount()
        syncWithConnection(connectionState())
    }

    /**
     * Replaces all per-account state with the stored receipts and clears ready, so the next READY
     * runs a full sync.
     */
    private fun rebindAccount() {
        accountId = accountService.currentAccountId()
        requestedCommandIds.clear()
        receipts.clear()
        receipts.putAll(receiptStore.read(accountId).associateBy(ClientLogReceipt::commandId))
        ready = false
    }

    /**
     * A blank account is never current; for example, if the generation was 3 when captured and is
     * 4 now, the work is stale.
     */
    private fun isCurrent(expectedGeneration: Long, expectedAccountId: String) =
        !closed && expectedAccountId.isNotBlank() &&
            expectedGeneration == generation && expectedAccountId == accountService.currentAccountId()

    private companion object {
        // Shared by every instance that keeps the default executor, which runs their tasks one at
        // a time.
        val WORKER: ExecutorService = Executors.newSingleThreadExecutor()

        const val TAG = "ClientLogCollect"
    }
}
