/*
 * Handles sync batches of SeparateStatusEvent. For each batch it calls ack, requests a list
 * refresh when any event carries the refresh nameSpace, and then turns result-status events into
 * cover-generated or transcribe-completed notifications. Both constructor parameters default to
 * the real dispatcher and main-thread posting and can be replaced.
 */
package com.obtaren.qwnote.paas.home.sync

import com.alibaba.wukong.sync.SyncAck
import com.alibaba.wukong.sync.SimpleSyncDataHandler

/**
 * 妙记分离状态同步处理器。
 *
 * 复用 [SeparateStatusEvent] 数据实体中的本地刷新列表(nameSpace RefreshMinutesList)生命周期推送
 */
class MinutesUpdateSyncHandler(
    private val onRefreshRequested: () -> Unit = MinutesListRefreshDispatcher::notifyRefreshRequested,
    private val dispatch: (() -> Unit) -> Unit = ::dispatchOnMainThread
) : SimpleSyncDataHandler<SeparateStatusEvent>(
    STREAM_ID_OFFLINE_MINUTES,
    OBJECT_TYPE_MINUTES_STATUS,
    SeparateStatusEvent::class.java
) {

    /**
     * 收到同步事件
     */
    override fun onReceived(data: List<SeparateStatusEvent>?, ack: SyncAck?) {
        // ack.a() runs before any listener is reached, so an exception thrown by a listener cannot
        // skip it.
        ack?.detach()

        if (data.containsMinutesListRefresh()) {
            // A refresh is requested at most once per batch, however many refresh events the batch
            // holds. By default it runs on the main thread.
            dispatch(onRefreshRequested)
        }

        data?.forEach { event ->
            if (event?.nameSpace != MinutesResultStatusEvent.NAME_SPACE) {
                return@forEach
            }
            val resultEvent = MinutesResultStatusEvent(event)
            val taskUuid = resultEvent.taskUuid ?: return@forEach
            // Unlike the refresh, these notifications run on the thread that delivered the batch.
            // Events with a null or blank uuid are skipped.
            when {
                resultEvent.isCoverGenerated() -> MinutesStatusPushDispatcher.notifyCoverGenerated(taskUuid)
                resultEvent.isTextComplete() -> MinutesStatusPushDispatcher.notifyTranscribeCompleted(taskUuid)
            }
        }
    }

    companion object {
        /**
         * 离线媒体处理分离状态推送 streamId。
         */
        @Deprecated("用于私有化部署兼容，未来会删除")
        const val STREAM_ID_OFFLINE_MINUTES = "doc.transcribe"

        /**
         * 妙记增量数据离线分离状态推送 objectType。
         */
        @Deprecated("用于私有化部署兼容，未来会删除")
        const val OBJECT_TYPE_MINUTES_STATUS = 86001
    }
}
