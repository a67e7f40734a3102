/*
 * Holds one string constant that is private to this file.
 */
package com.obtaren.qwnote.quabezo.melvador

import app.melvador.ImmediateTaskScheduler
import app.melvador.InMemoryUploadTaskStore
import app.melvador.LiteRpcFileUploader2
import app.melvador.MissionTypeZeroFilter
import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.selrovel.idl.service.ResultError
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNStatOperation
import com.obtaren.qwnote.quabezo.Quabezo
import com.obtaren.qwnote.quabezo.melvador.rpc.model.CreateMelvaDorReqModel
import com.obtaren.qwnote.quabezo.melvador.rpc.model.CreateMelvaDorRspModel
import com.obtaren.qwnote.quabezo.melvador.rpc.model.DeleteMissionReqModel
import com.obtaren.qwnote.quabezo.melvador.rpc.model.DeleteMissionRspModel
import com.obtaren.qwnote.quabezo.melvador.rpc.model.GetMissionListReqModel
import com.obtaren.qwnote.quabezo.melvador.rpc.model.GetMissionListRspModel
import com.obtaren.qwnote.quabezo.melvador.rpc.model.MissionInfoModel
import com.obtaren.qwnote.quabezo.melvador.rpc.model.UpdateMissionReqModel
import com.obtaren.qwnote.quabezo.melvador.rpc.model.UpdateMissionRspModel
import com.obtaren.qwnote.quabezo.melvador.rpc.service.QuabezoAiAssistantI
import com.obtaren.qwnote.quabezo.sync.A1AgentSync
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.LiteRpcConnectionState
import com.obtaren.qwnote.rpc.LiteSubscription
import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploadCallback
import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploadInfo
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executor
import java.util.concurrent.Executors

private const val AUDIO_MEMO_UPLOAD_BIZ_TYPE: String = "qwennote_melvador"

/*
 * Manages audio memos for the current account: it lists them, deletes and updates them by RPC, and
 * creates them by uploading audio and then calling the create RPC. List loads show any cached page
 * first and then replace it with the network result, which is written back to the cache on the
 * executor. Creation goes through the coordinator, which persists tasks and calls back into
 * createMelvaDorFromCheckpoint. Deletes, updates, completed creates and server pushes all clear
 * every cached list query and then notify change listeners. A volatile closed flag, once set by
 * close, stops new work and suppresses callbacks that arrive later.
 */
/**
 * The constructor is private, so instances come from the public secondary constructor, which wires
 * production stores and registers listeners, or from createForTesting, which never registers
 * listeners.
 */
internal class DefaultMelvaDorService private constructor(
    quabezo: Quabezo,
    asrEngineFactory: MelvaDorAsrEngineFactory,
    private val fileUploader: MelvaDorFileUploader,
    private val assistantService: QuabezoAiAssistantI,
    private val listCacheStore: MelvaDorListCacheStore,
    store: MelvaDorUploadTaskStore,
    scheduler: MelvaDorTaskScheduler,
    createRetryDelayMs: (Int) -> Long,
    isRetryableCreateFailure: (String) -> Boolean,
    private val executor: Executor,
    private val registersListeners: Boolean,
) : MelvaDorService {
    companion object {
        /**
         * A missing or blank code falls back to the default, so ResultError("", "x") yields the
         * default code.
         */
        private fun resultCode(error: ResultError?, default: String): String =
            error?.code?.takeIf(String::isNotBlank) ?: default

        /**
         * Uses the first non-blank of the server reason, then the throwable message, then the
         * default.
         */
        private fun failureText(error: ResultError?, throwable: Throwable?, default: String): String =
            error?.reason?.takeIf(String::isNotBlank)
                ?: throwable?.message?.takeIf(String::isNotBlank)
                ?: default

        private fun newCacheThread(runnable: Runnable): Thread = Thread(runnable, "MelvaDorListCache")

        /**
         * Runs each command inline on the caller's thread, so cache reads and writes in tests
         * finish before the calling method returns.
         */
        private val directExecutor = Executor { command -> command.run() }
        /**
         * A single thread shared by every production instance, so cache reads and writes run one
         * at a time in the order they are submitted.
         */
        private val CACHE_EXECUTOR = Executors.newSingleThreadExecutor(::newCacheThread)

        /**
         * Because registersListeners is false, these instances never subscribe to list pushes or
         * connection state, so recovery starts only through recoverCreateMelvaDor. The default
         * retry delay is a flat 30 seconds whatever the attempt number.
         */
        internal fun createForTesting(
            quabezo: Quabezo,
            asrEngineFactory: MelvaDorAsrEngineFactory,
            fileUploader: MelvaDorFileUploader,
            assistantService: QuabezoAiAssistantI,
            listCacheStore: MelvaDorListCacheStore = EmptyMelvaDorListCacheStore,
            createTaskStore: MelvaDorUploadTaskStore = InMemoryUploadTaskStore(),
            createTaskScheduler: MelvaDorTaskScheduler = ImmediateTaskScheduler,
            createRetryDelayMs: (Int) -> Long = { 30_000L },
            isRetryableCreateFailure: (String) -> Boolean = { code ->
                MelvaDorCreateCoordinator.defaultIsRetryableFailure(code)
            },
            cacheExecutor: Executor = directExecutor,
        ): DefaultMelvaDorService =
            DefaultMelvaDorService(
                quabezo = quabezo,
                asrEngineFactory = asrEngineFactory,
                fileUploader = fileUploader,
                assistantService = assistantService,
                listCacheStore = listCacheStore,
                store = createTaskStore,
                scheduler = createTaskScheduler,
                createRetryDelayMs = createRetryDelayMs,
                isRetryableCreateFailure = isRetryableCreateFailure,
                executor = cacheExecutor,
                registersListeners = false,
            )
    }

    /**
     * accountIdProvider is read by both database stores, so cached lists and pending create tasks
     * are kept per account.
     */
    constructor(
        quabezo: Quabezo,
        asrEngineFactory: MelvaDorAsrEngineFactory,
        assistantService: QuabezoAiAssistantI = LiteRPC.getInstance().getService(QuabezoAiAssistantI::class.java),
        accountIdProvider: () -> String = { AccountService.getInstance().currentAccountId() },
    ) : this(
        quabezo = quabezo,
        asrEngineFactory = asrEngineFactory,
        fileUploader = LiteRpcFileUploader2,
        assistantService = assistantService,
        listCacheStore = DatabaseMelvaDorListCacheStore(accountIdProvider),
        store = DatabaseMelvaDorUploadTaskStore(accountIdProvider),
        scheduler = DefaultMelvaDorTaskScheduler,
        createRetryDelayMs = { attempt -> MelvaDorCreateCoordinator.defaultRetryDelayMs(attempt) },
        isRetryableCreateFailure = { code -> MelvaDorCreateCoordinator.defaultIsRetryableFailure(code) },
        executor = CACHE_EXECUTOR,
        registersListeners = true,
    )

    /**
     * Read from RPC callbacks and executor threads, and never reset once close sets it.
     */
    @Volatile
    private var closed = false

    /**
     * Volatile because it may be set on one thread and read in dispatchResult on another.
     */
    @Volatile
    private var resultDispatcher: QuabezoMelvaDorResultDispatcher? = null

    /**
     * isClosed is a lambda, so the reader sees the current flag rather than its value at
     * construction.
     */
    private val conversationReader = RpcAudioConversationReader(
        service = assistantService,
        cache = listCacheStore,
        executor = executor,
        isClosed = { closed },
    )

    /**
     * Copy-on-write lets a listener add or remove listeners while notifyListChanged is iterating.
     */
    private val changeListeners = CopyOnWriteArrayList<MelvaDorChangeListener>()

    /**
     * Records every query loaded through this instance and is never pruned, so invalidation
     * removes the cache entry of each query shape ever requested.
     */
    private val queries = CopyOnWriteArraySet<MelvaDorListQuery>()
    /**
     * Held in a field so the same instance is passed to both addMelvaDorListListener and
     * removeMelvaDorListListener.
     */
    private val listPushListener: () -> Unit = ::onMelvaDorListPushed
    /**
     * The coordinator owns task persistence and retries, and runs the actual upload and create
     * through runCreateFromCheckpoint. onListChanged refreshes caches and listeners after a create
     * succeeds.
     */
    private val createCoordinator = MelvaDorCreateCoordinator(
        taskStore = store,
        taskProcessor = MelvaDorCreateTaskProcessor(::runCreateFromCheckpoint),
        scheduler = scheduler,
        retryDelayMs = createRetryDelayMs,
        isRetryableFailure = isRetryableCreateFailure,
        onTaskCompleted = ::onCreateTaskCompleted,
    )
    /**
     * The session manager is handed this service while the service is still being constructed.
     */
    private val sessionManager = MelvaDorSessionManager(quabezo, this, asrEngineFactory)

    /**
     * Only set when registersListeners is true; close unsubscribes it and clears it.
     */
    private var connectionSubscription: LiteSubscription? = null

    /**
     * Runs after the property initializers above, so a push or connection event can only reach
     * createCoordinator and the other fields once they exist.
     */
    init {
        if (registersListeners) {
            A1AgentSync.addMelvaDorListListener(listPushListener)
            connectionSubscription = LiteRPC.getInstance().addConnectionStateListener { state ->
                onConnectionStateChanged(state)
            }
        }
    }

    /**
     * Runs on the executor. The callback can get onSuccess twice, first from the cache and then
     * from the network. Once cached items exist, a later RPC failure is not reported.
     */
    private fun loadCachedAudioMemos(
        cacheScope: String,
        query: MelvaDorListQuery,
        callback: MelvaDorListCallback,
    ) {
        // The cache is keyed by scope, page size and excludeEmptyItems, so each query shape has
        // its own entry.
        val cachedItems = listCacheStore
            .read(cacheScope, query.pageSize, query.excludeEmptyItems)
            ?.let { payload ->
                try {
                    // A payload that parses to null gives no cached items without removing the
                    // entry.
                    JSON.parseObject(payload, GetMissionListRspModel::class.java)?.toMelvaDorItems()
                } catch (_: JSONException) {
                    // A corrupt entry is removed so later loads stop failing on it.
                    listCacheStore.remove(cacheScope, query.pageSize, query.excludeEmptyItems)
                    null
                }
            }
        // Counts as cached even when closed blocked delivery, which keeps failures quiet in that
        // case too.
        val hasCachedItems = cachedItems != null
        cachedItems?.takeUnless { closed }?.let(callback::onSuccess)

        if (closed) return
        // Cursor and direction are the same on every call, so only pageSize and excludeEmptyItems
        // vary between requests.
        val request = GetMissionListReqModel().also { model ->
            model.cursor = ""
            model.pageSize = query.pageSize
            model.direction = 0
            model.excludeEmptyItems = query.excludeEmptyItems
        }
        // Each branch below finishes this stat exactly once, with the result code on failure.
        val statOperation = QNStatOperation(
            module = "audio_memo",
            point = "list_audio_memos",
        )

        assistantService.getMissionList(request, object : RpcRequestHandler<GetMissionListRspModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                statOperation.finish(success = false, errorCode = code)
                val error = ResultError(code, reason)
                // A failure is reported only when the caller has seen nothing yet and the service
                // is still open.
                if (!hasCachedItems && !closed) {
                    callback.onFailure(
                        IllegalStateException(failureText(error, throwable, "audio_memo_list_failed"), throwable),
                    )
                }
            }

            override fun onLoadSuccess(result: GetMissionListRspModel?) {
                // A null body counts as a failure and is not cached.
                if (result == null) {
                    statOperation.finish(success = false, errorCode = "empty_response")
                    if (!hasCachedItems && !closed) {
                        callback.onFailure(IllegalStateException("audio memo list rpc response is empty"))
                    }
                    return
                }
                statOperation.finish(success = true)
                // The cache is written even after close, so the next instance can start from this
                // result.
                cacheRemoteList(cacheScope, query, result)
                if (!closed) {
                    callback.onSuccess(result.toMelvaDorItems())
                }
            }
        })
    }

    /**
     * Runs on the executor via cacheRemoteList, with the scope captured when the load was
     * enqueued.
     */
    private fun writeCachedAudioMemos(
        cacheScope: String,
        query: MelvaDorListQuery,
        payload: String,
    ) {
        listCacheStore.write(cacheScope, query.pageSize, query.excludeEmptyItems, payload)
    }

    /**
     * Adapts the coordinator's callback shape to createMelvaDorFromCheckpoint.
     */
    private fun runCreateFromCheckpoint(
        task: MelvaDorCreateTask,
        onMediaUploaded: (String) -> Boolean,
        callback: MelvaDorCreateCallback,
    ) {
        createMelvaDorFromCheckpoint(task, onMediaUploaded, callback)
    }

    private fun onConnectionStateChanged(state: LiteRpcConnectionState) {
        // Only a transition to READY retries pending creates; other states are ignored.
        if (state == LiteRpcConnectionState.READY) {
            createCoordinator.recoverPendingOnNetworkReady()
        }
    }

    override fun recoverCreateMelvaDor() {
        createCoordinator.recoverPending()
    }

    override fun createOfflineMelvaDor(
        request: OfflineMelvaDorCreateRequest,
        callback: MelvaDorCreateCallback,
    ) {
        createCoordinator.createOffline(request, callback)
    }

    override fun createRealtimeMelvaDor(
        request: RealtimeMelvaDorCreateRequest,
        callback: MelvaDorCreateCallback,
    ) {
        createCoordinator.createRealtime(request, callback)
    }

    /**
     * With no page size given, three items are loaded.
     */
    override fun loadAudioMemos(callback: MelvaDorListCallback) {
        enqueueListLoad(3, null, callback)
    }

    override fun loadAudioMemos(pageSize: Int, callback: MelvaDorListCallback) {
        enqueueListLoad(pageSize, null, callback)
    }

    /**
     * Only this overload passes excludeEmptyItems; the others pass null and let the server decide.
     */
    override fun loadAudioMemos(pageSize: Int, excludeEmptyItems: Boolean, callback: MelvaDorListCallback) {
        enqueueListLoad(pageSize, excludeEmptyItems, callback)
    }

    override fun loadConversationText(item: MelvaDorItem, callback: QNCallback<String>) {
        conversationReader.copyText(item, callback)
    }

    override fun loadConversations(
        query: AudioConversationQuery,
        callback: QNCallback<AudioConversationPage>,
    ) {
        conversationReader.load(query, callback)
    }

    override fun readConversationCache(
        query: AudioConversationQuery,
        callback: QNCallback<AudioConversationPage?>,
    ) {
        conversationReader.readCache(query, callback)
    }

    /**
     * Ids are trimmed, blanks dropped and duplicates removed, so [" a ", "a", ""] sends ["a"]. An
     * empty list after this fails without any RPC.
     */
    override fun deleteAudioMemos(melvaDorIds: List<String>, callback: MelvaDorDeleteCallback) {
        if (closed) {
            callback.onFailure("audio_memo_service_closed", "audio memo service is closed")
            return
        }
        val normalizedIds = melvaDorIds.asSequence()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .distinct()
            .toList()
        if (normalizedIds.isEmpty()) {
            callback.onFailure("audio_memo_delete_invalid_request", "audio memo ids must not be empty")
            return
        }

        val request = DeleteMissionReqModel().also { model ->
            model.missionIds = normalizedIds
        }
        assistantService.deleteMission(request, object : RpcRequestHandler<DeleteMissionRspModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                val error = ResultError(code, reason)
                callback.onFailure(
                    resultCode(error, "audio_memo_delete_failed"),
                    failureText(error, throwable, "audio_memo_delete_failed"),
                )
            }

            // A count of zero is a success; only a missing or negative count is a failure.
            override fun onLoadSuccess(result: DeleteMissionRspModel?) {
                val deletedCount = result?.deletedCount
                if (deletedCount == null || deletedCount < 0) {
                    callback.onFailure("audio_memo_delete_failed", "deleteMission response is invalid")
                    return
                }
                // Caches are cleared before the callbacks run, so a reload started from onSuccess
                // or a listener goes to the network.
                invalidateLoadedListCaches()
                callback.onSuccess(deletedCount)
                notifyListChanged()
            }
        })
    }

    /**
     * Only the id is trimmed; content is sent exactly as given.
     */
    override fun updateMelvaDor(melvaDorId: String, content: String, callback: MelvaDorUpdateCallback) {
        if (closed) {
            callback.onFailure("audio_memo_service_closed", "audio memo service is closed")
            return
        }
        val normalizedId = melvaDorId.trim()
        if (normalizedId.isEmpty()) {
            callback.onFailure("audio_memo_update_invalid_request", "audio memo id must not be empty")
            return
        }

        val request = UpdateMissionReqModel().also { model ->
            model.missionId = normalizedId
            model.content = content
        }
        assistantService.updateMission(request, object : RpcRequestHandler<UpdateMissionRspModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                val error = ResultError(code, reason)
                callback.onFailure(
                    resultCode(error, "audio_memo_update_failed"),
                    failureText(error, throwable, "audio_memo_update_failed"),
                )
            }

            override fun onLoadSuccess(result: UpdateMissionRspModel?) {
                // The returned item comes from the server's mission info; a missing or blank
                // mission id makes the response invalid.
                val item = result?.missionInfo?.toMelvaDorItem()
                if (item == null) {
                    callback.onFailure("audio_memo_update_failed", "updateMission response is invalid")
                    return
                }
                invalidateLoadedListCaches()
                callback.onSuccess(item)
                notifyListChanged()
            }
        })
    }

    override fun setResultDispatcher(dispatcher: QuabezoMelvaDorResultDispatcher?) {
        resultDispatcher = dispatcher
    }

    /**
     * Returns false when no dispatcher is set, so the caller can tell the result was not handled.
     */
    override fun dispatchResult(transcript: String, audioPath: String, durationMs: Long): Boolean =
        resultDispatcher?.dispatch(transcript, audioPath, durationMs) ?: false

    override fun addChangeListener(listener: MelvaDorChangeListener) {
        // addIfAbsent keeps a listener from being notified twice; registrations after close are
        // ignored.
        if (!closed) changeListeners.addIfAbsent(listener)
    }

    override fun removeChangeListener(listener: MelvaDorChangeListener) {
        changeListeners.remove(listener)
    }

    override fun addSessionListener(listener: MelvaDorSessionListener) {
        sessionManager.addListener(listener)
    }

    override fun removeSessionListener(listener: MelvaDorSessionListener) {
        sessionManager.removeListener(listener)
    }

    override fun getCurrentSession(): MelvaDorSession? = sessionManager.currentSession

    /**
     * Close is idempotent. Setting closed first makes in-flight callbacks see it before sessions,
     * the coordinator and the subscriptions are torn down.
     */
    override fun close() {
        if (closed) return
        closed = true
        sessionManager.close()
        createCoordinator.close()
        connectionSubscription?.unsubscribe()
        connectionSubscription = null
        if (registersListeners) {
            A1AgentSync.removeMelvaDorListListener(listPushListener)
        }
        changeListeners.clear()
    }

    /**
     * The page size is clamped, so 0 becomes 1 and 500 becomes 100, before the query is recorded
     * for later invalidation.
     */
    private fun enqueueListLoad(corePageSize: Int, excludeEmptyItems: Boolean?, callback: MelvaDorListCallback) {
        if (closed) {
            callback.onFailure(IllegalStateException("audio memo service is closed"))
            return
        }
        val pageSize = corePageSize.coerceIn(1, 100)
        val query = MelvaDorListQuery(pageSize, excludeEmptyItems)
        queries.add(query)
        // The scope is read on the calling thread before the executor runs, so the load stays with
        // the account active at enqueue time.
        val cacheScope = listCacheStore.currentScope()
        executor.execute { loadCachedAudioMemos(cacheScope, query, callback) }
    }

    /**
     * Serialization happens on the callback thread, and the write is queued behind any pending
     * reads. A serialization failure just skips caching.
     */
    private fun cacheRemoteList(
        cacheScope: String,
        query: MelvaDorListQuery,
        response: GetMissionListRspModel,
    ) {
        val payload = try {
            JSON.toJSONString(response)
        } catch (_: JSONException) {
            return
        }
        executor.execute { writeCachedAudioMemos(cacheScope, query, payload) }
    }

    /**
     * A null mission list gives an empty result. Missions rejected by MissionTypeZeroFilter, or
     * with a blank id, are dropped.
     */
    private fun GetMissionListRspModel.toMelvaDorItems(): List<MelvaDorItem> =
        missionList
            .orEmpty()
            .asSequence()
            .filter(MissionTypeZeroFilter)
            .mapNotNull { mission -> mission.toMelvaDorItem() }
            .toList()

    // Content may be a JSON object holding the text under "text"; unparsable content is kept as is.
    private fun contentText(raw: String): String {
        // Blank content gives an empty string without trying to parse it.
        if (raw.isBlank()) return ""
        return try {
            // A JSON object with no "text" field yields an empty string, not the raw content.
            JSON.parseObject(raw)?.getString("text").orEmpty()
        } catch (_: JSONException) {
            raw
        }
    }

    /**
     * The content text falls back to the input text when it is blank. Missing timestamps and
     * durations become 0.
     */
    internal fun toMelvaDorItem(mission: MissionInfoModel): MelvaDorItem? = mission.toMelvaDorItem()

    private fun MissionInfoModel.toMelvaDorItem(): MelvaDorItem? {
        val normalizedId = missionId.orEmpty()
        val normalizedContent = contentText(content.orEmpty()).ifBlank { contentText(input.orEmpty()) }
        if (normalizedId.isBlank()) {
            return null
        }
        return MelvaDorItem(
            melvaDorId = normalizedId,
            content = normalizedContent,
            createdAtMs = createTime ?: 0L,
            audioUrl = audioUrl.orEmpty(),
            durationMs = durationMs ?: 0L,
        )
    }

    /**
     * Also invalidates the conversation reader. Entries are removed only under the current scope,
     * once for each recorded query.
     */
    private fun invalidateLoadedListCaches() {
        conversationReader.invalidate()
        val cacheScope = listCacheStore.currentScope()
        queries.forEach { query ->
            listCacheStore.remove(cacheScope, query.pageSize, query.excludeEmptyItems)
        }
    }

    /**
     * Listeners are called on whatever thread triggered the change, such as an RPC callback or the
     * push thread.
     */
    private fun notifyListChanged() {
        if (closed) return
        changeListeners.forEach { listener -> listener.onAudioMemosChanged() }
    }

    /**
     * Called for server list pushes; the cached pages may be stale, so they are dropped before
     * listeners reload.
     */
    private fun onMelvaDorListPushed() {
        if (closed) {
            return
        }
        invalidateLoadedListCaches()
        notifyListChanged()
    }

    /**
     * Called by the coordinator once a create finishes, so the new memo shows up on the next load.
     */
    private fun onCreateTaskCompleted() {
        if (closed) {
            return
        }
        invalidateLoadedListCaches()
        notifyListChanged()
    }

    /**
     * A null audioUrl or asrText is left unset on the request. On success the item is built from
     * the local task, with the server supplying only the id.
     */
    private fun createRemoteMelvaDor(
        task: MelvaDorCreateTask,
        audioUrl: String?,
        asrText: String?,
        audioType: Int,
        callback: MelvaDorCreateCallback,
    ) {
        val request = CreateMelvaDorReqModel().also { model ->
            if (audioUrl != null) model.audioUrl = audioUrl
            if (asrText != null) model.asrText = asrText
            model.durationMs = task.durationMs
            model.audioType = audioType
        }
        assistantService.createMelvaDor(request, object : RpcRequestHandler<CreateMelvaDorRspModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                val error = ResultError(code, reason)
                callback.onFailure(
                    resultCode(error, "audio_memo_create_failed"),
                    failureText(error, throwable, "audio_memo_create_failed"),
                )
            }

            override fun onLoadSuccess(result: CreateMelvaDorRspModel?) {
                val id = result?.melvaDorId.orEmpty()
                if (id.isBlank()) {
                    callback.onFailure("audio_memo_create_failed", "createMelvaDor response has no audio memo id")
                    return
                }
                callback.onSuccess(
                    MelvaDorItem(
                        melvaDorId = id,
                        content = task.content,
                        createdAtMs = task.createdAtMs,
                        audioPath = task.audioPath,
                        durationMs = task.durationMs,
                    ),
                )
            }
        })
    }

    /**
     * The coordinator calls this for both first attempts and retries. A task that already has a
     * media id skips the upload, so a retry never re-uploads audio whose id was saved.
     */
    internal fun createMelvaDorFromCheckpoint(
        task: MelvaDorCreateTask,
        onMediaUploaded: (String) -> Boolean,
        callback: MelvaDorCreateCallback,
    ) {
        if (closed) {
            callback.onFailure("audio_memo_service_closed", "audio memo service is closed")
            return
        }
        if (task.durationMs < 0) {
            callback.onFailure("audio_memo_invalid_duration", "audio memo duration is invalid")
            return
        }
        // requestType 1 marks a realtime task: its content goes out as asrText with audioType 0.
        // Other tasks send no text and use audioType 1.
        val fromRealtime = task.requestType == MelvaDorCreateTask.REQUEST_TYPE_REALTIME
        val content = task.content.takeIf { fromRealtime }
        val audioType = if (fromRealtime) 0 else 1

        val checkpointMediaId = task.mediaId
        if (!checkpointMediaId.isBlank()) {
            createRemoteMelvaDor(task, checkpointMediaId, content, audioType, callback)
            return
        }

        val audioFile = File(task.audioPath)
        // A missing, non-regular or zero-length file fails before any upload starts.
        if (!audioFile.isFile || audioFile.length() <= 0L) {
            callback.onFailure("audio_memo_invalid_audio", "audio memo file is missing or empty")
            return
        }
        // With no file extension, the part after the last '/' of the content type is used, so
        // "audio/mpeg" gives "mpeg". A content type without a '/' gives "ogg".
        val extension = audioFile.extension
            .ifBlank { task.contentType.substringAfterLast('/', "ogg") }
        fileUploader.upload(
            bizType = AUDIO_MEMO_UPLOAD_BIZ_TYPE,
            file = LiteRpcFileUploadInfo(
                path = audioFile.absolutePath,
                fileName = audioFile.nameWithoutExtension,
                extension = extension,
            ),
            callback = object : LiteRpcFileUploadCallback {
                override fun onSuccess(mediaId: String) {
                    if (mediaId.isBlank()) {
                        callback.onFailure("audio_memo_upload_failed", "audio memo upload response is invalid")
                        return
                    }
                    // onMediaUploaded persists the media id as a checkpoint. If that fails, the
                    // create RPC is not sent, and the uploaded media id is not reused.
                    if (!onMediaUploaded(mediaId)) {
                        callback.onFailure(
                            "audio_memo_checkpoint_failed",
                            "audio memo upload checkpoint cannot be persisted",
                        )
                        return
                    }
                    createRemoteMelvaDor(task, mediaId, content, audioType, callback)
                }

                // Blank codes and messages from the uploader are replaced, so the callback always
                // gets non-empty values.
                override fun onFailure(code: String, message: String) {
                    callback.onFailure(
                        code.ifBlank { "audio_memo_upload_failed" },
                        message.ifBlank { "audio memo upload failed" },
                    )
                }
            },
        )
    }
}
