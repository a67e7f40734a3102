/*
 * Process-wide entry point that holds the minutes feature's services and fans out change events to
 * UI observers. init stores the Application and registers the hot-word and sync handlers; each
 * configure method then builds one service over a gateway, which defaults to the RPC one, and
 * publishes it into a volatile field that the plain accessors read. Observer registration attaches
 * one shared listener to the list-refresh and status-push dispatchers while any observer exists,
 * and detaches it when the last one leaves. Offline and realtime depend on call order: offline
 * reuses or creates the upload service, and realtime hands requests to offline only if offline was
 * configured first.
 */
package com.obtaren.qwnote.paas

import android.app.Application
import android.content.Context
import com.alibaba.android.mozisdk.mozi.client.log.LogSystem
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.base.api.QNServiceRegistry
import com.obtaren.qwnote.base.holmes.QNHolmesArchive
import com.obtaren.qwnote.paas.detail.rpc.model.HardwareFileInfoModel
import com.obtaren.qwnote.paas.detail.sync.MinutesNotifySyncHandler
import com.obtaren.qwnote.paas.home.MinutesListService
import com.obtaren.qwnote.paas.home.MinutesListServiceImpl
import com.obtaren.qwnote.paas.home.data.DatabaseMinutesListCacheStore
import com.obtaren.qwnote.paas.home.data.MinutesListGateway
import com.obtaren.qwnote.paas.home.data.MinutesListRepository
import com.obtaren.qwnote.paas.home.data.RpcMinutesListGateway
import com.obtaren.qwnote.paas.home.sync.MinutesListRefreshDispatcher
import com.obtaren.qwnote.paas.home.sync.MinutesStatusPushDispatcher
import com.obtaren.qwnote.paas.home.sync.MinutesUpdateSyncHandler
import com.obtaren.qwnote.paas.hotword.HotWordService
import com.obtaren.qwnote.paas.hotword.HotWordServiceImpl
import com.obtaren.qwnote.paas.offline.FileOfflineMinutesTaskStore
import com.obtaren.qwnote.paas.offline.OfflineMinutesGateway
import com.obtaren.qwnote.paas.offline.OfflineMinutesRequest
import com.obtaren.qwnote.paas.offline.OfflineMinutesService
import com.obtaren.qwnote.paas.offline.OfflineMinutesServiceImpl
import com.obtaren.qwnote.paas.offline.RpcOfflineMinutesGateway
import com.obtaren.qwnote.paas.record.MinutesHelper
import com.obtaren.qwnote.paas.record.MoziRealtimeMinutesBackend
import com.obtaren.qwnote.paas.record.RealtimeMinutesBackend
import com.obtaren.qwnote.paas.record.RealtimeMinutesService
import com.obtaren.qwnote.paas.record.RealtimeMinutesServiceImpl
import com.obtaren.qwnote.paas.record.UnsupportedRealtimeMinutesService
import com.obtaren.qwnote.paas.search.MinutesSearchService
import com.obtaren.qwnote.paas.search.MinutesSearchServiceImpl
import com.obtaren.qwnote.paas.search.data.MinutesSearchGateway
import com.obtaren.qwnote.paas.search.data.MinutesSearchRepository
import com.obtaren.qwnote.paas.search.data.RpcMinutesSearchGateway
import com.obtaren.qwnote.paas.tag.MinutesTagService
import com.obtaren.qwnote.paas.tag.MinutesTagServiceImpl
import com.obtaren.qwnote.paas.tag.data.MinutesTagGateway
import com.obtaren.qwnote.paas.tag.data.RpcMinutesTagGateway
import com.obtaren.qwnote.paas.upload.MinutesUploadService
import com.obtaren.qwnote.paas.upload.MinutesUploadServiceImpl
import com.obtaren.qwnote.rpc.upload.AliyunOssUploader
import com.obtaren.qwnote.rpc.upload.OssUploader
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

object QwenNoteMinutes {

    /**
     * Set only by init; every path that needs a context fails through checkNotNull with "not
     * initialized" while this is null.
     */
    @Volatile
    private var appContext: Application? = null

    /**
     * Replaced on each configureMinutesUpload call and used as the fallback upload service when
     * configureOfflineMinutes gets none.
     */
    @Volatile
    private var uploadService: MinutesUploadServiceImpl? = null

    @Volatile
    private var offlineService: OfflineMinutesServiceImpl? = null

    /**
     * Typed as the interface because it may hold either the full implementation or the unsupported
     * placeholder.
     */
    @Volatile
    private var realtimeService: RealtimeMinutesService? = null

    @Volatile
    private var listService: MinutesListServiceImpl? = null

    @Volatile
    private var searchService: MinutesSearchServiceImpl? = null

    @Volatile
    private var updateSyncHandler: MinutesUpdateSyncHandler? = null

    @Volatile
    private var tagService: MinutesTagServiceImpl? = null

    /**
     * A single thread runs list-cache work one task at a time in submission order, and every
     * repository built by configureListMinutes shares it.
     */
    private val listCacheExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "MinutesListCache")
    }

    /**
     * Maps each observer to the one trimmed task UUID it watches; the add methods remove an
     * observer from the other collection, so it sits in at most one of this map and
     * globalItemObservers.
     */
    private val minutesItemObservers = ConcurrentHashMap<MinutesItemObserver, String>()
    /**
     * Observers here are told about every task UUID, not just one.
     */
    private val globalItemObservers = CopyOnWriteArraySet<MinutesItemObserver>()
    private val statusLock = Any()
    /**
     * True while the status listeners are attached to MinutesStatusPushDispatcher; read and
     * written only under statusLock, so the check and the add or remove happen together.
     */
    private var statusPushRegistered = false
    private val listObservers = CopyOnWriteArraySet<MinutesListObserver>()
    private val listLock = Any()
    /**
     * Same role as statusPushRegistered, but for the list-refresh listener and guarded by
     * listLock.
     */
    private var listRefreshRegistered = false

    /**
     * Kept in a field so the exact same instance is passed to addListener and removeListener.
     */
    private val listRefreshListener = MinutesListRefreshDispatcher.Listener {
        notifyMinutesListUpdated()
    }

    private val titleChangeListener = MinutesStatusPushDispatcher.TitleChangeListener { taskUuid, _ ->
        handleTitleChanged(taskUuid)
    }

    /**
     * Every status event collapses into the same item-updated notification; the hardware file info
     * payload is not passed on.
     */
    private val minutesItemStatusListener = object : MinutesStatusPushDispatcher.Listener {
        override fun onTranscribeStarted(taskUuid: String) {
            notifyMinutesItemUpdated(taskUuid)
        }

        override fun onTranscribeCompleted(taskUuid: String) {
            notifyMinutesItemUpdated(taskUuid)
        }

        override fun onSummaryGenerated(taskUuid: String) {
            notifyMinutesItemUpdated(taskUuid)
        }

        override fun onCoverGenerated(taskUuid: String) {
            notifyMinutesItemUpdated(taskUuid)
        }

        override fun onHardwareFileInfoUpdated(taskUuid: String, hardwareFileInfo: HardwareFileInfoModel) {
            notifyMinutesItemUpdated(taskUuid)
        }
    }

    /**
     * The hot-word service is registered only if the registry has none, and the sync handler is
     * created only once, so repeated calls keep the earlier instances while appContext and the log
     * root provider are overwritten.
     */
    fun init(context: Application) {
        appContext = context
        QNHolmesArchive.setEngineLogRootProvider { LogSystem.getInstance(context).logRootDir }
        if (QNServiceRegistry.getOrNull(HotWordService::class.java) == null) {
            QNServiceRegistry.register(
                HotWordService::class.java,
                HotWordServiceImpl()
            )
        }
        if (updateSyncHandler == null) {
            updateSyncHandler = MinutesUpdateSyncHandler()
        }
        MinutesNotifySyncHandler.register()
    }

    fun context(): Context? = appContext

    /**
     * With no uploader argument this needs init to have run. Each call builds a new service and
     * replaces the stored one without closing earlier returned instances.
     */
    @Synchronized
    fun configureMinutesUpload(ossUploader: OssUploader? = null): MinutesUploadService {
        val uploader = ossUploader ?: OssUploader.create(checkNotNull(appContext) { "QwenNoteMinutes is not initialized" })
        val service = MinutesUploadServiceImpl(uploader)
        uploadService = service
        return service
    }

    @Synchronized
    fun configureListMinutes(gateway: MinutesListGateway? = null): MinutesListService {
        val listGateway = gateway ?: RpcMinutesListGateway()
        val repository = MinutesListRepository.withCache(
            listGateway,
            DatabaseMinutesListCacheStore { AccountService.getInstance().currentAccountId() },
            listCacheExecutor
        )
        val service = MinutesListServiceImpl(repository)
        listService = service
        return service
    }

    @Synchronized
    fun configureMinutesSearch(gateway: MinutesSearchGateway? = null): MinutesSearchService {
        val searchGateway = gateway ?: RpcMinutesSearchGateway()
        val service = MinutesSearchServiceImpl(MinutesSearchRepository(searchGateway))
        searchService = service
        return service
    }

    @Synchronized
    fun configureMinutesTags(gateway: MinutesTagGateway? = null): MinutesTagService {
        val tagGateway = gateway ?: RpcMinutesTagGateway()
        val service = MinutesTagServiceImpl(tagGateway)
        tagService = service
        return service
    }

    /**
     * This and the accessors below return null until the matching configure method has run, and
     * offline and realtime return null again after their clear method.
     */
    fun minutesUpload(): MinutesUploadService? = uploadService

    fun listMinutes(): MinutesListService? = listService

    fun minutesSearch(): MinutesSearchService? = searchService

    fun minutesTags(): MinutesTagService? = tagService

    fun offlineMinutes(): OfflineMinutesService? = offlineService

    fun realtimeMinutes(): RealtimeMinutesService? = realtimeService

    /**
     * An empty set returns early, so observers never see an empty deletion. Unlike list refreshes,
     * this goes straight to list observers without passing through the dispatcher.
     */
    internal fun notifyMinutesDeleted(uuids: Set<String>) {
        if (uuids.isEmpty()) return
        listObservers.forEach { observer ->
            observer.onMinutesDeleted(uuids)
        }
    }

    /**
     * The dispatcher calls back into listRefreshListener only while at least one list observer has
     * attached it, so with no observers this request reaches none here.
     */
    fun notifyMinutesListChanged() {
        MinutesListRefreshDispatcher.notifyLocalRefreshRequested()
    }

    /**
     * After an add the set is never empty, so the listener is attached only on the first
     * transition. For example, adding A attaches it, and adding B afterwards leaves the
     * registration unchanged.
     */
    fun addMinutesListObserver(observer: MinutesListObserver) {
        synchronized(listLock) {
            listObservers.add(observer)
            val shouldRegister = listObservers.isNotEmpty()
            if (shouldRegister != listRefreshRegistered) {
                listRefreshRegistered = shouldRegister
                if (shouldRegister) {
                    MinutesListRefreshDispatcher.addListener(listRefreshListener)
                } else {
                    MinutesListRefreshDispatcher.removeListener(listRefreshListener)
                }
            }
        }
    }

    /**
     * Detaches the listener only when the set becomes empty; removing an observer that was never
     * added from an empty set leaves the flag false and changes nothing.
     */
    fun removeMinutesListObserver(observer: MinutesListObserver) {
        synchronized(listLock) {
            listObservers.remove(observer)
            val shouldRegister = listObservers.isNotEmpty()
            if (shouldRegister != listRefreshRegistered) {
                listRefreshRegistered = shouldRegister
                if (shouldRegister) {
                    MinutesListRefreshDispatcher.addListener(listRefreshListener)
                } else {
                    MinutesListRefreshDispatcher.removeListener(listRefreshListener)
                }
            }
        }
    }

    /**
     * CopyOnWriteArraySet iterates a snapshot, so an observer may add or remove observers inside
     * its callback without breaking the loop.
     */
    private fun notifyMinutesListUpdated() {
        listObservers.forEach { observer -> observer.onMinutesListUpdated() }
    }

    /**
     * Removing the observer from the per-task map first keeps it from being notified twice for one
     * event.
     */
    fun addMinutesItemObserver(observer: MinutesItemObserver) {
        minutesItemObservers.remove(observer)
        globalItemObservers.add(observer)
        syncStatusPushListeners()
    }

    /**
     * The UUID is trimmed before it is stored, so "  abc " is stored and matched as "abc". A blank
     * UUID unregisters the observer completely, and re-adding with another UUID overwrites the old
     * mapping.
     */
    fun addMinutesItemObserver(taskUuid: String, observer: MinutesItemObserver) {
        val displayTaskUuid = taskUuid.trim()
        if (displayTaskUuid.isEmpty()) {
            removeMinutesItemObserver(observer)
            return
        }
        globalItemObservers.remove(observer)
        minutesItemObservers[observer] = displayTaskUuid
        syncStatusPushListeners()
    }

    /**
     * Clears both registrations, so this works whichever add method was used.
     */
    fun removeMinutesItemObserver(observer: MinutesItemObserver) {
        minutesItemObservers.remove(observer)
        globalItemObservers.remove(observer)
        syncStatusPushListeners()
    }

    // Subscribes to status pushes only while at least one item observer is registered.
    private fun syncStatusPushListeners() {
        synchronized(statusLock) {
            val shouldRegister = minutesItemObservers.isNotEmpty() || globalItemObservers.isNotEmpty()
            // Returning when the state is unchanged keeps repeated adds from attaching the same
            // listeners twice and repeated removes from detaching them twice.
            if (shouldRegister == statusPushRegistered) return
            statusPushRegistered = shouldRegister
            if (shouldRegister) {
                MinutesStatusPushDispatcher.addTitleChangeListener(titleChangeListener)
                MinutesStatusPushDispatcher.addListener(minutesItemStatusListener)
            } else {
                MinutesStatusPushDispatcher.removeTitleChangeListener(titleChangeListener)
                MinutesStatusPushDispatcher.removeListener(minutesItemStatusListener)
            }
        }
    }

    private fun handleTitleChanged(taskUuid: String) {
        notifyMinutesItemUpdated(taskUuid)
    }

    /**
     * The incoming UUID is trimmed to match the stored values, and blank ones are ignored. Entries
     * are copied to a list, then each mapping is checked again before its callback, so an observer
     * that an earlier callback removed or moved to another task is skipped. Global observers get
     * the same recheck.
     */
    private fun notifyMinutesItemUpdated(taskUuid: String) {
        val displayTaskUuid = taskUuid.trim()
        if (displayTaskUuid.isEmpty()) return
        minutesItemObservers.entries
            .toList()
            .filter { (_, registeredTaskUuid) -> registeredTaskUuid == displayTaskUuid }
            .forEach { (observer, _) ->
                if (minutesItemObservers[observer] == displayTaskUuid) {
                    observer.onMinutesItemUpdated(displayTaskUuid)
                }
            }
        globalItemObservers.forEach { observer ->
            if (globalItemObservers.contains(observer)) {
                observer.onMinutesItemUpdated(displayTaskUuid)
            }
        }
    }

    /**
     * Builds a new uploader on every call and needs init to have run.
     */
    fun aliyunOssUploader(): OssUploader {
        return AliyunOssUploader(
            checkNotNull(appContext) { "QwenNoteMinutes is not initialized" }
        )
    }

    /**
     * The upload service is picked in this order: the argument, then the stored uploadService,
     * then a newly configured one. That last one also becomes the stored upload service and needs
     * init.
     */
    @Synchronized
    fun configureOfflineMinutes(
        storageRoot: String,
        accountId: String,
        gateway: OfflineMinutesGateway? = null,
        uploadService: MinutesUploadService? = null
    ): OfflineMinutesService {
        // The previous offline service is closed before a new store is opened for the given
        // storage root and account.
        offlineService?.close()
        val store = FileOfflineMinutesTaskStore(File(storageRoot), accountId)
        val offlineGateway = gateway ?: RpcOfflineMinutesGateway()
        val offlineUploadService = uploadService ?: this.uploadService ?: configureMinutesUpload()
        val offline = OfflineMinutesServiceImpl(store, offlineGateway, offlineUploadService)
        offlineService = offline
        return offline
    }

    /**
     * With supportRealtimeTranscription false, only the placeholder is stored and the context is
     * never touched, so that path works before init. Otherwise the context is installed into the
     * backend class even when a custom backend is passed in.
     */
    @Synchronized
    fun configureRealtimeMinutes(
        backend: RealtimeMinutesBackend? = null,
        supportRealtimeTranscription: Boolean = true
    ): RealtimeMinutesService {
        realtimeService?.close()
        if (!supportRealtimeTranscription) {
            return UnsupportedRealtimeMinutesService().also { realtimeService = it }
        }
        val application = checkNotNull(appContext) { "QwenNoteMinutes is not initialized" }
        MoziRealtimeMinutesBackend.installContext(application)
        val titleProvider = RealtimeTitleProvider(application)
        val realtimeSessionBackend = backend ?: MoziRealtimeMinutesBackend()
        // Null when offline minutes are not configured. Otherwise it captures the offline instance
        // current at this call, so a later configureOfflineMinutes does not change what this
        // service submits to.
        val offlineSubmitter: ((OfflineMinutesRequest) -> Unit)? = offlineService?.let { offline ->
            { request: OfflineMinutesRequest -> offline.submit(request) }
        }
        return RealtimeMinutesServiceImpl(
            titleProvider,
            realtimeSessionBackend,
            offlineSubmitter
        ).also { realtimeService = it }
    }

    /**
     * Closes and drops the service, so offlineMinutes returns null until it is configured again.
     */
    @Synchronized
    fun clearOfflineMinutes() {
        offlineService?.close()
        offlineService = null
    }

    /**
     * Closes and drops the service, so realtimeMinutes returns null until it is configured again.
     */
    @Synchronized
    fun clearRealtimeMinutes() {
        realtimeService?.close()
        realtimeService = null
    }

    /**
     * Passed to the realtime service as its title function; it turns a start time in milliseconds
     * into the default title, using the held Application for the helper.
     */
    private class RealtimeTitleProvider(
        private val application: Application
    ) : (Long) -> String {
        override fun invoke(startTimeMillis: Long): String =
            MinutesHelper.buildDefaultRealtimeMinutesTitle(application, startTimeMillis)
    }
}
