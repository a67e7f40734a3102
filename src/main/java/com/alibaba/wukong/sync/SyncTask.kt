/*
 * Applies incoming sync packages to a local SyncCursor and hands their items to registered
 * handlers. handlePush compares the package's sequence and pts bounds with the current cursor and
 * then does one of three things: dispatches the data, only refreshes the cursor, or fails the ack
 * and asks the server for a diff through getDiff, which ends in ackDiff. dispatchData decodes
 * items, groups them per handler and runs each group on the subclass's executor. AckChecker
 * objects added to the SyncAckMerger move the cursor forward and end the task. Ending always goes
 * through cancelTimeout, which uses the ended flag so that syncContext.finish is not repeated;
 * getState drives the separate state-query path.
 */
package com.alibaba.wukong.sync

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import channel.Logger
import app.sync.model.PackagedData
import app.sync.model.PushAckCallback
import app.sync.model.SyncChannelBase
import app.sync.model.SyncExtensionParams
import channel.SyncFallbackNotifier
import codec.JsonCodec
import com.alibaba.wukong.idl.log.models.AlarmModel
import com.alibaba.wukong.idl.sync.client.SyncService
import com.alibaba.wukong.idl.sync.models.SyncPushModel
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel
import com.selrovel.idl.client.ServiceClientFactory
import app.sync4.SyncMonitor
import app.net.SequenceId
import app.sync.core.HandlerRegistry
import app.sync.core.SyncListener
import app.report.SdkHolder
import app.report.StatPayload
import app.report.TraceHelper
import app.core.ResultCallback
import app.sync.AppStatusMonitor
import app.sync.IntHolder
import app.sync.SessionMap
import app.sync.base.ModelRegistry
import app.sync.base.PushPackageConverter
import app.sync.base.SyncAckMerger
import app.sync.base.SyncAckMerger.AckChecker
import app.sync.base.SyncCursor
import app.sync.base.SyncInfoConverter
import app.sync.base.VoidConverter
import util.IdParser
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor

/**
 * 拉取和处理数据的任务
 */
abstract class SyncTask(protected val syncContext: SyncChannelBase, @Volatile var syncInfo: SyncCursor?) {
    //超时时间
    @Volatile
    private var timeoutMs = 30000
    //是否已结束
    @Volatile
    private var ended = false
    //超时任务
    private val timeoutTask = Runnable {
        // Same ending step as cancelTimeout, but without removing itself from mainHandler. The
        // ended flag stops finish from running again once the task has already ended.
        synchronized(this@SyncTask) {
            if (!ended) {
                syncContext.finish()
                ended = true
            }
        }
    }
    //回调检测器
    private val ackCallback = object : AckChecker {
        // Shared checker for packages that must not move the cursor. Both hooks only end the task,
        // and isReady always reports success.
        override fun prepare() {
            cancelTimeout()
        }

        override fun isReady(): Boolean {
            cancelTimeout()
            return true
        }
    }

    /**
     * Subclasses choose where handler callbacks and the too-long notifier run. dispatchData and
     * getState post every unit of work here instead of calling handlers inline.
     */
    protected abstract val executor: Executor

    /**
     * Arms the timeout that ends the task if no ack path ends it first.
     */
    fun startTimeout() {
        mainHandler.postDelayed(timeoutTask, timeoutMs.toLong())
    }

    /**
     * 取消超时任务
     */
    fun cancelTimeout() {
        // Removes any pending timeout runnable from the shared main-thread handler before ending
        // the task, so the timeout cannot fire after the task has finished through an ack path.
        mainHandler.removeCallbacks(timeoutTask)
        // Callers include several AckCheckers and ackDiff, so this method can be reached more
        // than once; the flag calls syncContext.finish only on the first call that sees ended
        // false.
        synchronized(this@SyncTask) {
            if (!ended) {
                syncContext.finish()
                ended = true
            }
        }
    }

    /**
     * 创建syncInfo对象
     *
     * @param model model
     * @return syncInfo对象
     */
    fun createSyncInfo(model: SyncPushPackageModel?): SyncCursor? {
        // No package means no cursor. Callers unwrap the result with !!, and they only call this
        // with a package they have already checked.
        if (model == null) {
            return null
        }
        val info = SyncCursor()
        // The new cursor takes the package's upper bounds. A package with endSeq 15 and maxPts 120
        // gives seq 15 and pts 120, so the next expected seq becomes 16.
        info.pts = IdParser.parse(model.maxPts)
        info.seq = IdParser.parse(model.endSeq)
        info.timestamp = IdParser.parse(model.timestamp)
        info.highPts = IdParser.parse(model.maxHighPts)
        // Channel and unit come from the sync context at build time, not from the package.
        info.channel = syncContext.currentChannel()
        info.unit = syncContext.currentUnit()
        return info
    }

    /**
     * 更新syncInfo对象，失败不更新
     *
     * @param info info
     * @return 是否成功
     */
    fun updateSyncInfo(info: SyncCursor): Boolean {
        var result = false
        // The context decides whether the candidate cursor is acceptable. On refusal the current
        // cursor is kept and false goes back to the AckChecker that asked.
        if (syncContext.acceptSyncInfo(info)) {
            // A new cursor without a tag inherits the current cursor's tag, so replacing the
            // cursor never drops a tag already held.
            if (TextUtils.isEmpty(info.tooLong2Tag)) {
                if (syncInfo != null && !TextUtils.isEmpty(syncInfo!!.tooLong2Tag)) {
                    info.tooLong2Tag = syncInfo!!.tooLong2Tag
                }
            }
            syncInfo = info
            result = true
        } else {
            TraceHelper.traceInfo(TAG_SYNC, "[SYNC] update syncInfo seq=" + info.seq, "base")
        }
        return result
    }

    /**
     * 构造数据解析错误的告警信息
     *
     * @param syncType syncType
     * @param model    model
     */
    private fun reportParseError(syncType: Int, model: SyncPushPackageModel) {
        // Builds an error statistic with a fixed code and the package's parsed sequence and pts
        // bounds, keyed by the object type that failed to decode.
        val statPayload = StatPayload()
        statPayload.key = "sync"
        val params = HashMap<String, String>()
        params.put("objType", "" + syncType)
        params.put("maxPts", "" + IdParser.parse(model.maxPts))
        params.put("maxHighPts", "" + IdParser.parse(model.maxHighPts))
        params.put("startSeq", "" + IdParser.parse(model.startSeq))
        params.put("endSeq", "" + IdParser.parse(model.endSeq))
        params.put("timestamp", "" + IdParser.parse(model.timestamp))
        statPayload.params = params
        statPayload.code = 510
        statPayload.message = "同步协议数据model错误"

        // The holder instance is read under its class lock. When no analytics listener is set,
        // this throws NullPointerException.
        val holder = synchronized(SdkHolder::class.java) { SdkHolder.INSTANCE }
        if (holder.core == null) {
            throw NullPointerException("mAnalyticsServiceListener is null.")
        }
        // The statistic is copied onto an AlarmModel: key becomes the module name, params the
        // reason, and code and message the subtype and its description.
        val alarmModel = AlarmModel()
        alarmModel.moduleName = statPayload.key
        @Suppress("UNCHECKED_CAST")
        alarmModel.reason = statPayload.params as Map<String, String>
        alarmModel.subtype = statPayload.code
        alarmModel.subtypeDesc = statPayload.message
    }

    /**
     * Diff-2：getDiff
     *
     * @param info     syncInfo
     * @param xpnState xpnState
     */
    fun getDiff(info: SyncCursor?, xpnState: Int) {
        // The unit is read once and stamped on the cursor before the request is sent.
        val unit = syncContext.currentUnit()
        val callback = Callback(info, xpnState)

        // A null cursor sends no request and goes straight to onException with a parameter error
        // code.
        if (info == null) {
            callback.onException("101002", "PARAMETER_ERR param is null")
        } else {
            info.unit = unit
            // PushPackageConverter carries the callback and unit for the response. When it has no
            // pipeline id, one is generated and also stored under mid, so the trace log and the
            // request share the same id.
            val context = PushPackageConverter(rpcClient, callback, unit)
            if (TextUtils.isEmpty(context.pipeline)) {
                context.pipeline = SequenceId.generateId()
                context.put("mid", context.pipeline)
            }
            TraceHelper.logSyncV2(TAG_SYNC_RPC, "[RPC] sync getDiff", context.pipeline)
            ServiceClientFactory.create(
                    SyncService::class.java).getDiff(info.toInfoModel(), context)
        }
    }

    /**
     * The getDiff answer of one task, for the cursor it was asked with.
     */
    inner class Callback(@JvmField val cursor: SyncCursor?, private val xpnState: Int) : ResultCallback<Any?> {
        @JvmField val syncTask: SyncTask = this@SyncTask
        override fun onSuccess(data: Any?) {
            // Runs when the diff RPC answers. Every path that does not dispatch data ends in
            // ackDiff, which ends the task and acknowledges the cursor.
            val model = data as SyncPushPackageModel?
            val traceScope = TraceHelper.startTrace(TAG_SYNC, "base")
            try {
                if (model == null) {
                    traceScope.error("[SYNC] getDiff null & ackDiff")
                    ackDiff(cursor!!)
                    return
                }
                // Any non-empty unit skips dispatch and only acknowledges.
                if (!TextUtils.isEmpty(syncContext.currentUnit())) {
                    traceScope.info("[SYNC] getDiff by unit, ackDiff")
                    ackDiff(cursor!!)
                    return
                }

                // Dispatch happens only when the diff starts exactly at the next expected seq
                // and its end is not below its start. With cursor seq 10, a diff of start 11
                // end 14, or start 11 end 11, is dispatched. A diff of start 12 end 14 is only
                // acknowledged.
                val startSeq = cursor!!.seq + 1
                val localMinSeq = IdParser.parse(model.startSeq)
                val remoteMaxSeq = IdParser.parse(model.endSeq)
                if (startSeq == localMinSeq && remoteMaxSeq >= localMinSeq) {
                    traceScope.info("[SYNC] getDiff next=start:$localMinSeq end:$remoteMaxSeq")
                    // Inside this object, this is the ResultCallback and not the task, so
                    // SyncDiffCallback receives the callback. The extension is null, so
                    // findHandler takes the non-failover path, and xpnState is passed on
                    // with reconnect 0.
                    val ack = SyncAckMerger(null)
                    ack.addAckChecker(
                            SyncDiffCallback(this, model))
                    dispatchData(model, null, ack, 0, xpnState)
                } else {
                    traceScope.info("[SYNC] getDiff finish. next:$startSeq start:$localMinSeq end:$remoteMaxSeq")
                    ackDiff(cursor)
                }
            } finally {
                traceScope.end()
            }
        }

        // RPC failures also end in ackDiff with the cursor that was sent.
        override fun onException(code: String, reason: String) {
            ackDiff(cursor!!)
        }
    }

    /**
     * Diff-2：ackDiff
     *
     * @param info info
     */
    fun ackDiff(info: SyncCursor) {
        // Ends the task before sending ackDiff, so acknowledging a diff also releases the sync
        // context.
        TraceHelper.traceInfo(TAG_SYNC, "[SYNC] ackDiff seq=" + info.seq, "base")
        cancelTimeout()
        val unit = syncContext.currentUnit()
        info.unit = unit
        // The converter is built with a null callback, so nothing here reacts to the ackDiff
        // response.
        val context = VoidConverter(rpcClient, null, unit)
        if (TextUtils.isEmpty(context.pipeline)) {
            context.pipeline = SequenceId.generateId()
            context.put("mid", context.pipeline)
        }
        TraceHelper.logSyncV2(TAG_SYNC_RPC, "[RPC] sync ackDiff", context.pipeline)
        val service = ServiceClientFactory.create(
                SyncService::class.java)
        service.ackDiff(info.toInfoModel(), context)
    }

    /**
     * 查找数据类型对应的处理器
     *
     * @param syncType  syncType
     * @param extension extension
     */
    open fun findHandler(syncType: Int, extension: SyncExtensionParams?): SyncListener<Any>? {
        // Without an extension, or when failOver is false, handlers are searched in this order:
        // every map in newHandlers, then typeHandlers, then packagedHandlers. A failover push
        // looks only in packagedHandlers. Example: a type registered in both typeHandlers and
        // packagedHandlers resolves to the typeHandlers entry unless failOver is set.
        if (extension == null || !extension.failOver) {
            for (handlers in HandlerRegistry.handlersByStream.values) {
                // The first map in newHandlers' iteration order that holds the type wins. The
                // unchecked cast relies on those maps holding SyncListener values.
                val handler = handlers?.get(syncType) as SyncListener<Any>?
                if (handler != null) {
                    return handler
                }
            }
            val byTypeHandler = HandlerRegistry.typeHandlers[syncType]
            return byTypeHandler ?: HandlerRegistry.packagedHandlers[syncType]
        }
        return HandlerRegistry.packagedHandlers[syncType]
    }

    /**
     * 收集订阅的listener
     *
     * @param extension extension
     * @return listeners
     */
    open fun collectPushListeners(extension: SyncExtensionParams?): ArrayList<Any>? {
        val array = ArrayList<Any>()
        // Copying the sessions into a new HashMap gives a snapshot, so sessions added or removed
        // meanwhile do not affect this pass. Null sessions are skipped, and all other listeners
        // are flattened into one list, duplicates included.
        val listeners = HashMap(SessionMap.sessions).values

        val iterator = listeners.iterator()

        while (iterator.hasNext()) {
            val pushSession = iterator.next()
            if (pushSession != null) {
                array.addAll(pushSession.listeners)
            }
        }
        return array
    }

    /**
     * TooLong2：getState
     *
     * @param extension extension
     * @param syncType  syncType
     */
    fun getState(extension: SyncExtensionParams?, syncType: SyncType) {
        // With at least one subscribed push listener, the result is handled here through a
        // SyncAckMerger. With none, the same getState RPC is sent with SyncFallbackNotifier as its
        // callback.
        val listeners = collectPushListeners(extension)
        if (listeners != null && !listeners.isEmpty()) {
            val unit = syncContext.currentUnit()
            // The cursor is captured once, so the null check and the request use the same object
            // even if syncInfo is replaced meanwhile.
            val info = syncInfo

            val callback = TooLongCallback(listeners, extension, unit, syncType)

            if (info == null) {
                callback.onException("101002", "PARAMETER_ERR param is null")
            } else {
                info.unit = unit
                val context = SyncInfoConverter(rpcClient, callback, unit)
                if (TextUtils.isEmpty(context.pipeline)) {
                    context.pipeline = SequenceId.generateId()
                    context.put("mid", context.pipeline)
                }
                TraceHelper.logSyncV2(TAG_SYNC_RPC, "[RPC] sync getState", context.pipeline)
                ServiceClientFactory.create(
                        SyncService::class.java).getState(info.toInfoModel(), context)
            }
        } else {
            val info = syncInfo
            val unit = syncContext.currentUnit()
            // The fallback notifier is built from the task itself and handles the getState result
            // directly.
            val callback = SyncFallbackNotifier(this)

            if (info == null) {
                callback.onException("101002", "PARAMETER_ERR param is null")
            } else {
                info.unit = unit
                val context = SyncInfoConverter(rpcClient, callback, unit)
                if (TextUtils.isEmpty(context.pipeline)) {
                    context.pipeline = SequenceId.generateId()
                    context.put("mid", context.pipeline)
                }

                TraceHelper.logSyncV2(TAG_SYNC_RPC, "[RPC] sync getState", context.pipeline)
                val service = ServiceClientFactory.create(
                        SyncService::class.java)
                service.getState(info.toInfoModel(), context)
            }
        }
    }

    /**
     * The getState answer of a tooLong2 push that the listeners follow.
     */
    inner class TooLongCallback(@JvmField val listeners: ArrayList<Any>, @JvmField val extension: SyncExtensionParams?,
                                @JvmField val unit: String?, private val syncType: SyncType) : ResultCallback<Any?> {
        @JvmField val syncTask: SyncTask = this@SyncTask
        override fun onSuccess(data: Any?) {
            // Inside this callback, syncInfo names the cursor returned by the RPC and
            // shadows the task's property.
            val syncInfo = data as SyncCursor?
            TraceHelper.traceInfo(TAG_SYNC, "[SYNC] tooLong2 getState success " + syncInfo!!.toString(), "base")
            val ack = SyncAckMerger(null)
            // The merger gets a 60 second timeout. Its timeout runnable is removed and
            // then re-posted on the shared SyncAckMerger handler, so only one copy is
            // pending.
            ack.timeoutMs = 60000L
            val timeoutHandler = SyncAckMerger.mainHandler
            timeoutHandler.removeCallbacks(ack.timeoutTask)
            timeoutHandler.postDelayed(ack.timeoutTask, 60000L)
            // Here this is the ResultCallback object, so SyncTooLongFailCallback is built
            // from it and from the returned cursor.
            ack.addAckChecker(
                    SyncTooLongFailCallback(this,
                            syncInfo))

            // Only the SYNC type adds an end processor. The list is created lazily under
            // the merger's lock, and CopyOnWriteArrayList allows adds while other code
            // iterates.
            if (syncType === SyncType.SYNC) {
                TraceHelper.logSyncV2("sync static", "unit:", unit, ", addEndProcessor:", extension, ", ack:", ack)
                val endListener = SyncTooLongEndListener(
                        this, ack)
                synchronized(ack) {
                    if (ack.endListeners == null) {
                        ack.endListeners = CopyOnWriteArrayList<Any>()
                    }
                }
                ack.endListeners.add(endListener)
            }
            // A PushAckCallback records whether the app is in the background and the
            // uptime at dispatch, before the notifier is posted.
            val callback = ack.callback
            if (callback is PushAckCallback) {
                callback.dispatchBackground = AppStatusMonitor.getInstance().isBackground
                callback.dispatchUptime = SystemClock.uptimeMillis()
            }
            // The notifier runs on the subclass executor, not on the thread delivering the
            // RPC result.
            executor.execute(SyncTooLongNotifier(
                    this, ack))
        }

        override fun onException(code: String, reason: String) {
            // A failed state query only ends the task.
            cancelTimeout()
        }
    }

    /**
     * 将同步数据分发到对应的处理器
     *
     * @param model     model
     * @param extension extension
     * @param ack       ack
     * @param reconnect reconnect
     * @param xpnState  xpnState
     */
    protected fun dispatchData(model: SyncPushPackageModel?, extension: SyncExtensionParams?, ack: SyncAckMerger, reconnect: Int,
                             xpnState: Int) {
        // A package with no data map is acknowledged at once with null, so the merger does not
        // wait for handlers that will never run.
        val traceScope = TraceHelper.startTrace(TAG_SYNC, "base")
        try {
            if (model == null || model.data == null) {
                traceScope.info("[SYNC] parse data or handler null")
                ack.onAck(null)
                return
            }
            // pushType and unit are read only for the trace line below.
            val pushTypeHolder = extension?.pushType
            val push = if (pushTypeHolder == null) 0 else pushTypeHolder.value
            val pushType = IdParser.parse(push)
            val unit = if (extension == null) "" else extension.unit
            val map = model.data
            traceScope.info(("sync down size=" + map!!.size
                    + "，reconnectType=" + reconnect
                    + "，xpnState=" + xpnState
                    + "，pushType=" + pushType
                    + "，unit=" + unit
                    + "，hasMore=" + model.hasMore))

            // Items are grouped per handler. Example: items of types 1, 1 and 2, where type 1 maps
            // to handler A and type 2 to handler B, give A one batch of two objects and B one
            // batch of one.
            val batches = HashMap<SyncListener<Any>, HandlerBatch>()
            map
                    .forEach { data ->
                        if (data!!.data == null) {
                            // Items without a payload are logged and skipped and join no batch.
                            traceScope.error("[SYNC] parse data is null")
                        } else {
                            val dataType = IdParser.parse(data.objectType)
                            val handler = findHandler(dataType, extension)
                            if (handler != null) {
                                try {
                                    var obj: Any? = null
                                    // A raw filter passes the payload through unchanged. Otherwise
                                    // the payload is decoded with the p codec into the type the
                                    // filter maps to this object type.
                                    if (handler.typeFilter.rawData) {
                                        obj = data.data
                                    } else {
                                        obj = JsonCodec.get("p").decode(data.data, handler.typeFilter.getType(dataType))
                                    }
                                    var batch = batches.get(handler)
                                    // A batch and its SyncAck are created on the handler's first
                                    // item, so the SyncAck carries that first item's type as a
                                    // string, such as "1" in the example above.
                                    if (batch == null) {
                                        val syncAck = SyncAck(ack, dataType.toString())
                                        batch = HandlerBatch(syncAck)
                                        batches.put(handler, batch)
                                    }
                                    // Packaged handlers receive PackagedData pairs of type and
                                    // object, so a handler covering several types can tell its
                                    // items apart.
                                    if (handler.isPackaged) {
                                        val packaged = PackagedData(dataType, obj)
                                        batch.dataList.add(packaged)
                                    } else {
                                        batch.dataList.add(obj)
                                    }
                                } catch (e: Exception) {
                                    // A decode failure is logged, reported as a parse error and as
                                    // an internal error, and only this item is dropped before the
                                    // loop moves on.
                                    traceScope.error("[SYNC] parse data err, model not matched type=" + dataType + " " + e.message)
                                    reportParseError(dataType, model)
                                    SyncMonitor.reportInternalError(
                                            ack.syncType, ack.getTag(), "parse data err, model not matched type=" + dataType + " " + e.message)
                                }
                            } else {
                                // Types with no handler are reported as unknown and skipped.
                                traceScope.error("[SYNC] parse data handler not exist type=$dataType")
                                SyncMonitor.SyncMonitorHolder.instance.reportUnknownType(ack.syncType, dataType)
                            }
                        }
                    }

            // If nothing could be grouped, the ack still completes with null, so the merger is not
            // left waiting.
            if (batches.isEmpty()) {
                traceScope.error("[SYNC] parse data no handler")
                ack.onAck(null)
            } else {
                val callback = ack.callback
                if (callback is PushAckCallback) {
                    callback.dispatchBackground = AppStatusMonitor.getInstance().isBackground
                    callback.dispatchUptime = SystemClock.uptimeMillis()
                }
                val entries = batches.entries.iterator()
                while (entries.hasNext()) {
                    val entry = entries.next()
                    val listener = entry.key
                    val batch = entry.value

                    // Each batch is posted to the executor separately, so handlers may run
                    // concurrently and in no fixed order. Each one gets its own list and its own
                    // SyncAck.
                    executor.execute {
                        TraceHelper.traceInfo(TAG_SYNC, "[SYNC] dispatch handler " + listener.typeFilter.typeMap.keys.toString(), "base")
                        listener.onReceived(batch.dataList, batch.ack)
                    }

                }
            }
        } finally {
            traceScope.end()
        }
    }

    /**
     * 处理push结果
     *
     * @param pushModel push
     * @param ack    ack
     */
    open fun handlePush(pushModel: SyncPushModel?, ack: SyncAckMerger) {
        val traceScope = TraceHelper.startTrace(TAG_SYNC, "base")
        try {
            // A missing push or package is handled by the last else branch, which fails the ack.
            val model: SyncPushPackageModel? = pushModel?.syncPushPackage
            if (pushModel != null && model != null) {
                val extensionModel = pushModel.syncExtension
                // The extension mirrors the push's extension model. A null failOver becomes false,
                // and a bizContext becomes an IntHolder carrying its parsed pushType.
                val extension = if (extensionModel == null) null else {
                    val extension = SyncExtensionParams()
                    IdParser.parse(extensionModel.reconnectType)
                    IdParser.parse(extensionModel.xpnState)
                    extension.unit = extensionModel.unit
                    extension.failOver = if (extensionModel.failOver == null) false else extensionModel.failOver
                    extension.tooLong2ObjectType = extensionModel.tooLong2ObjectType
                    val bizContext = extensionModel.bizContext
                    extension.pushType = if (bizContext == null) null else {
                        val holder = IntHolder()
                        holder.value = IdParser.parse(bizContext.pushType)
                        holder
                    }
                    extension
                }

                // A missing extension means reconnect type and xpn state are both 0.
                val reconnectType = if (pushModel.syncExtension == null) 0
                else IdParser.parse(pushModel.syncExtension.reconnectType)
                val xpnState = if (pushModel.syncExtension == null) 0
                else IdParser.parse(pushModel.syncExtension.xpnState)
                // Requires a non-null cursor. The examples below assume the cursor holds seq 10,
                // pts 100, highPts 5 and timestamp 1000, so nextSeq is 11.
                val nextSeq = syncInfo!!.seq + 1
                val minSeq = IdParser.parse(model.startSeq)
                val maxSeq = IdParser.parse(model.endSeq)
                // All four bounds at zero mark a push outside the sequence. It is dispatched with
                // the shared checker, which ends the task but never moves the cursor.
                if (minSeq == 0L && maxSeq == 0L && IdParser.parse(model.maxPts) == 0L && IdParser.parse(model.maxHighPts) == 0L) {
                    //正常push，start=end=maxPts:0
                    traceScope.info("[SYNC] normal start=end=maxPts:0")
                    ack.addAckChecker(ackCallback)
                    dispatchData(model, extension, ack, reconnectType, xpnState)
                } else if (minSeq == syncInfo!!.seq && maxSeq == syncInfo!!.seq
                        && IdParser.parse(model.maxPts) == syncInfo!!.pts
                        && IdParser.parse(model.maxHighPts) == syncInfo!!.highPts
                        && IdParser.parse(model.timestamp) > syncInfo!!.timestamp) {
                    //正常push，start=end，pts相同，timestamp大于本地，更新timestamp，不判断是否错序
                    traceScope.info("[SYNC] timestamp update start=end:" + minSeq + " cur timestamp:" + syncInfo!!.timestamp + " new timestamp:" + model.timestamp)
                    // Example: start = end = 10 with pts 100, highPts 5 and timestamp 1200.
                    // Nothing is dispatched; the checker's isReady builds a cursor from the
                    // package, applies it, forwards the package and ends the task, returning
                    // whether the cursor was accepted.
                    ack.addAckChecker(object : AckChecker {
                        override fun prepare() {
                            cancelTimeout()
                        }

                        override fun isReady(): Boolean {
                            val newInfo = createSyncInfo(model)
                            val result = updateSyncInfo(newInfo!!)
                            forwardPackage(model)
                            cancelTimeout()
                            return result
                        }
                    })
                    // The ack completes immediately because there is no data to hand to any
                    // handler.
                    ack.onAck(null)
                } else if (nextSeq > maxSeq) {
                    // The package ends before 11, for example start 8 end 10, so these seqs were
                    // already applied.
                    val maxPts = IdParser.parse(model.maxPts)
                    val maxHighPts = IdParser.parse(model.maxHighPts)

                    // Already-applied seqs but a higher pts, such as maxPts 120 against a local
                    // 100, mean data was missed. The ack fails and a diff is requested from the
                    // current cursor.
                    if (syncInfo!!.pts < maxPts || syncInfo!!.highPts < maxHighPts) {
                        //丢消息了
                        traceScope.error("[SYNC] normal next:" + nextSeq + " > end:" + maxSeq + ", but pts " + syncInfo!!.pts + "<" + maxPts + " or highPts " + syncInfo!!.highPts + "<" + maxHighPts)
                        ack.onAckFailed("seq & pts not match", false)
                        getDiff(syncInfo, xpnState)
                        SyncMonitor.reportInternalError(
                                ack.syncType, ack.getTag(), "seq & pts not match")
                    } else {
                        // Otherwise the package is a duplicate. It is still forwarded and
                        // acknowledged, with no dispatch and no cursor change.
                        traceScope.error("[SYNC] normal next:" + nextSeq + " > end:" + maxSeq)
                        forwardPackage(model)
                        ack.addAckChecker(ackCallback)
                        ack.onAck(null)
                    }
                } else if (nextSeq < minSeq) {
                    // A package starting after 11, for example start 13, leaves a gap at 11 and
                    // 12. The ack fails and getDiff fetches the missing range.
                    traceScope.error("[SYNC] normal seq out of sync. next:" + nextSeq + " start:" + minSeq + " end:" + maxSeq)
                    ack.onAckFailed("seq out of sync", false)
                    SyncMonitor.reportInternalError(
                            ack.syncType, ack.getTag(), "seq out of sync")
                    getDiff(syncInfo, xpnState)
                } else if (minSeq <= maxSeq) {
                    // The package covers 11, for example start 11 end 15, or start 9 end 15. The
                    // whole package is dispatched, and the checker's isReady moves the cursor to
                    // the package's end, seq 15 here.
                    traceScope.info("[SYNC] normal next=start:" + minSeq + " end:" + maxSeq + ", mid:" + ack.getTag())
                    ack.addAckChecker(object : AckChecker {
                        override fun prepare() {
                            cancelTimeout()
                        }

                        override fun isReady(): Boolean {
                            val newInfo = createSyncInfo(model)
                            TraceHelper.logSyncV2("[SYNC]", "update sync info, mid:", ack.getTag(), ", package sync info:", newInfo, ", uid:", 0L)
                            val result = updateSyncInfo(newInfo!!)
                            forwardPackage(model)
                            cancelTimeout()
                            return result
                        }
                    })
                    dispatchData(model, extension, ack, reconnectType, xpnState)
                } else {
                    traceScope.error("[SYNC] normal start:" + minSeq + " > end:" + maxSeq)
                    ack.onAckFailed("startSeq large than endSeq", false)
                    SyncMonitor.reportInternalError(
                            ack.syncType, ack.getTag(), "startSeq large than endSeq")
                }
            } else {
                traceScope.error("[SYNC] sync pkg model is null, mid:" + ack.getTag())
                // The shared checker is added before the ack fails, so this path has the same
                // end-task hook as a normal push.
                ack.addAckChecker(ackCallback)
                ack.onAckFailed("model is null", false)
                SyncMonitor.reportInternalError(
                        ack.syncType, ack.getTag(), "sync pkg model is null")
            }
        } finally {
            traceScope.end()
        }
    }

    /**
     * 日志使用到的数据转发作用
     * {@link Logger}
     * @param pkg
     */
    fun forwardPackage(pkg: SyncPushPackageModel?) {
        // Only packages on the "sync" channel are forwarded. The Logger singleton is created
        // lazily with double-checked locking on its class.
        if ("sync" == syncContext.currentChannel()) {
            if (Logger.instance == null) {
                synchronized(Logger::class.java) {
                    if (Logger.instance == null) {
                        Logger.instance = Logger()
                    }
                }
            }
            val logger = Logger.instance
            syncContext.currentUnit()
            logger.handlePackage(pkg)
        }
    }

    /**
     * 同一处理器收到的数据及其ack
     */
    class HandlerBatch(@JvmField val ack: SyncAck?) {
        /**
         * Filled while grouping in dispatchData, then handed together with ack to a single
         * onReceived call.
         */
        @JvmField
        val dataList = ArrayList<Any?>()
    }

    /**
     * Shared by all tasks: one main-thread handler holds the timeout runnables, and one
     * ModelRegistry is passed to every RPC converter.
     */
    companion object {
        //主线程Handler
        private val mainHandler = Handler(Looper.getMainLooper())

        //rpc
        private val rpcClient = ModelRegistry()

        private const val TAG_SYNC = "[TAG] Sync task"
        private const val TAG_SYNC_RPC = "[TAG] Sync rpc"
    }

}
