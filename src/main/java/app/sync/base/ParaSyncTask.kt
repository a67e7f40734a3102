/*
 * Processes one parallel sync push. It parses each data item of the push package, routes the item
 * to a registered SyncListener by object type, and dispatches one batch per listener on a shared
 * executor. Acks go through a SyncAckMerger built on the push responder, with endCallback
 * registered on it as a checker. Ending, whether through that checker or the 30000 ms timeout
 * posted on the main thread, removes the head of ParaDispatcher.taskQueue and runs the next task;
 * the ended flag keeps later calls from doing this again. start arms the timeout and begins
 * parsing.
 */
package app.sync.base

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.report.TraceHelper
import app.sync.AppStatusMonitor
import app.sync.core.HandlerRegistry
import app.sync.core.SyncListener
import app.sync.model.PackagedData
import app.sync.model.ParaDispatcher
import app.sync.model.PushAckCallback
import app.sync4.SyncMonitor
import app.topic.ReceiverMessageHandler
import codec.JsonCodec
import com.alibaba.doraemon.Priority
import com.alibaba.wukong.idl.sync.models.SyncPushModel
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel
import com.alibaba.wukong.sync.SyncAck
import com.alibaba.wukong.sync.SyncType
import app.executor.TaskExecutor
import parser.IdParser

class ParaSyncTask(
    pushModel: SyncPushModel,
    responder: ReceiverMessageHandler.Responder
) {
    /**
     * Groups every payload routed to one SyncListener with the single SyncAck that listener
     * answers through.
     */
    class HandlerBatch(
        val ack: SyncAck
    ) {
        val payloads: MutableList<Any?> = mutableListOf()
    }

    private val pushModel: SyncPushModel = pushModel
    /**
     * Despite its name, this is the push responder that the ack merger reports to, not a
     * SyncListener.
     */
    private val listener: ReceiverMessageHandler.Responder = responder

    // 超时时间设置为30s
    private val timeoutMillis = 30000
    /**
     * Volatile because the flag is set from the main-thread timeout and from whichever thread
     * drives the merger's checker.
     */
    @Volatile private var ended = false

    /**
     * isReady and prepare do the same ending work: cancel the pending timeout, then advance
     * ParaDispatcher once if the task has not already ended.
     */
    private val endCallback: SyncAckMerger.AckChecker =
        object : SyncAckMerger.AckChecker {
            override fun isReady(): Boolean {
                mainHandler.removeCallbacks(timeoutRunnable)
                val dispatcher = ParaDispatcher.getInstance()
                synchronized(dispatcher) {
                    if (!ended) {
                        ended = true
                        TraceHelper.traceInfo("[TAG] Sync down", "[SYNC] sync task end", "base")
                        // The queue head is removed and runNext is called under the dispatcher's
                        // lock, so they happen together with respect to other code holding that
                        // lock.
                        ParaDispatcher.taskQueue.poll()
                        dispatcher.runNext()
                    }
                }
                // Reports ready every time, including calls after the task has already ended.
                return true
            }

            override fun prepare() {
                mainHandler.removeCallbacks(timeoutRunnable)
                val dispatcher = ParaDispatcher.getInstance()
                synchronized(dispatcher) {
                    if (!ended) {
                        ended = true
                        TraceHelper.traceInfo("[TAG] Sync down", "[SYNC] sync task end", "base")
                        ParaDispatcher.taskQueue.poll()
                        dispatcher.runNext()
                    }
                }
            }
        }

    // Ends the task when no ack arrived within timeoutMillis
    private val timeoutRunnable: Runnable =
        Runnable {
            val dispatcher = ParaDispatcher.getInstance()
            synchronized(dispatcher) {
                if (!ended) {
                    ended = true
                    TraceHelper.traceInfo("[TAG] Sync down", "[SYNC] sync task end", "base")
                    ParaDispatcher.taskQueue.poll()
                    dispatcher.runNext()
                }
            }
        }

    fun start() {
        val trace = TraceHelper.startTrace("[TAG] Sync para task", "base")
        try {
            // 延迟任务
            mainHandler.postDelayed(timeoutRunnable, timeoutMillis.toLong())

            val ackMerger = SyncAckMerger(listener)
            // Registering endCallback before handlePackage means the checker is already in place
            // when the first ack or failure reaches the merger.
            ackMerger.addAckChecker(endCallback)

            val model = pushModel.syncPushPackage
            if (null == model) {
                trace.error("[SYNC] sync para pkg model is null")
                ackMerger.onAckFailed("model is null", false)
            } else {
                // 解析同步数据
                handlePackage(model, ackMerger)
            }
        } finally {
            trace.end()
        }
    }

    fun handlePackage(model: SyncPushPackageModel, ackMerger: SyncAckMerger) {
        val trace = TraceHelper.startTrace("[TAG] Sync para task", "base")
        try {
            // A package with null data is acked with null at the end of the method instead of
            // being treated as a failure.
            val datas = model.data
            if (null != datas) {
                trace.info("sync para down size=" + datas.size)
                // Group model payloads per handler, one SyncAck per batch
                val handlerBatches: HashMap<SyncListener<Any>, HandlerBatch> = HashMap<SyncListener<Any>, HandlerBatch>()
                run {
                    var i = 0
                    val datasLength = datas.size
                    while (i < datasLength) {
                        val item = datas[i]
                        var msg: String
                        if (item.data != null) {
                            // The raw object type is parsed once and then used for handler lookup,
                            // decoding, PackagedData and the ack label.
                            val objectType = IdParser.parseId(item.objectType)
                            var listener: SyncListener<Any>? = null
                            // The first non-null match across the handlersByStream maps wins;
                            // typeHandlers and then packagedHandlers are consulted only when none
                            // matches.
                            for (streamHandlers in HandlerRegistry.handlersByStream.values) {
                                if (streamHandlers != null) {
                                    listener = streamHandlers.get(objectType)
                                    if (listener != null) break
                                }
                            }
                            if (listener == null) {
                                // 兜底：查 typeHandlers / packagedHandlers
                                listener = HandlerRegistry.typeHandlers[objectType]
                                if (listener == null) {
                                    listener = HandlerRegistry.packagedHandlers[objectType]
                                }
                            }
                            // Unknown types are reported to SyncMonitor and traced. The item is
                            // skipped without failing the whole push.
                            if (listener == null) {
                                SyncMonitor.SyncMonitorHolder.instance.reportUnknownType(SyncType.SYNC_PARA, objectType)
                                msg = "[SYNC] para parse data handler not exist type=" + objectType
                            } else {
                                try {
                                    val converted: Any?
                                    if (listener.typeFilter.rawData) {
                                        converted = item.data
                                    } else {
                                        val toType = listener.typeFilter.getType(objectType)
                                        converted = JsonCodec.get("p").decode(
                                            item.data, toType
                                        )
                                    }
                                    // The batch is keyed by listener identity through HashMap. For
                                    // example, with types 1 and 2 going to listener A and type 3
                                    // unknown, A gets one batch with two payloads and an ack
                                    // labelled "1", because the label comes from the first item
                                    // seen.
                                    var batch = handlerBatches.get(listener)
                                    if (batch == null) {
                                        val ackMsg = objectType.toString()
                                        batch = HandlerBatch(SyncAck(ackMerger, ackMsg))
                                        handlerBatches.put(listener, batch)
                                    }
                                    // Packaged listeners get each payload wrapped with its object
                                    // type, since one batch can mix several types.
                                    if (listener.isPackaged) {
                                        batch.payloads.add(PackagedData(objectType, converted))
                                    } else {
                                        batch.payloads.add(converted)
                                    }
                                    // A successful item skips the error trace below. Failures fall
                                    // through to it with msg set and then advance i there.
                                    i++
                                    continue
                                } catch (ex: Exception) {
                                    msg = "[SYNC] para parse data err, model not matched type=" +
                                            objectType + " " + ex.message
                                }
                            }
                        } else {
                            msg = "[SYNC] para parse data is null"
                        }
                        trace.error(msg)
                        i++
                    }
                }

                // When nothing was routed, the merger is acked with null so the push still
                // completes.
                if (handlerBatches.isEmpty()) {
                    trace.error("[SYNC] para parse data no handler")
                    ackMerger.onAck(null)
                    return
                }
                // Record background state and start time on the push ack callback
                val callback = ackMerger.callback
                // The background state and uptime are stamped on the callback just before any
                // handler starts.
                if (callback is PushAckCallback) {
                    callback.dispatchBackground = AppStatusMonitor.getInstance().isBackground()
                    callback.dispatchStartTime = SystemClock.uptimeMillis()
                }
                // Dispatch each batch with its own SyncAck to its handler on the shared executor
                for (entry in handlerBatches.entries) {
                    val handler = entry.key
                    val batch = entry.value
                    // The executor is created on first dispatch under the class lock and then
                    // shared by every ParaSyncTask.
                    synchronized(ParaSyncTask::class.java) {
                        if (null == sharedExecutor) {
                            sharedExecutor = TaskExecutor("sync-para-task", 5)
                        }
                    }
                    // The dispatch order across handlers follows HashMap iteration and is not
                    // fixed.
                    sharedExecutor!!.execute(object : Runnable {
                        override fun run() {
                            TraceHelper.traceInfo(
                                "[TAG] Sync para task",
                                "[SYNC] para dispatch handler " + handler.typeFilter.typeMap.keys.toString(),
                                "base"
                            )
                            // The handler gets the whole payload list and answers through
                            // batch.ack, which is bound to the shared ackMerger.
                            handler.onReceived(batch.payloads, batch.ack)
                        }
                    }, Priority.IMMEDIATE)
                }
            } else {
                trace.info("[SYNC] para parse data or handler null")
                ackMerger.onAck(null)
            }
        } finally {
            trace.end()
        }
    }

    companion object {
        /**
         * Created lazily in handlePackage under the class lock and never replaced afterwards.
         */
        private var sharedExecutor: TaskExecutor? = null
        /**
         * Bound to the main looper, so the timeoutRunnable runs on the main thread and
         * removeCallbacks there can cancel it.
         */
        private val mainHandler: Handler = Handler(Looper.getMainLooper())
    }
}
