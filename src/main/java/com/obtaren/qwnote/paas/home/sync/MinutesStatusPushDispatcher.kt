/*
 * Central fan-out point for per-task status pushes. It keeps two independent copy-on-write
 * listener sets: one for general status events and one for title changes. A title listener never
 * receives the other callbacks, and a general listener never receives title changes. Every notify
 * method calls its listeners synchronously on the caller's thread, and the object is process-wide,
 * so listeners remain registered until they are explicitly removed.
 */
package com.obtaren.qwnote.paas.home.sync

import com.obtaren.qwnote.paas.detail.rpc.model.HardwareFileInfoModel
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 妙记状态推送分发器
 */
object MinutesStatusPushDispatcher {

    /**
     * 监听者集合
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    /**
     * Only notifyTitleChanged reads this set.
     */
    private val titleChangeListeners = CopyOnWriteArraySet<TitleChangeListener>()

    /**
     * 添加普遍推送监听器
     */
    fun addListener(listener: Listener) {
        // Implementations must override onSummaryGenerated and onTranscribeCompleted, and the
        // other callbacks default to doing nothing. Adding the same instance twice has no effect
        // because the set holds no duplicates.
        listeners.add(listener)
    }

    /**
     * 添加标题在线修改推送监听器
     */
    fun addTitleChangeListener(listener: TitleChangeListener) {
        titleChangeListeners.add(listener)
    }

    /**
     * 分发成品封面生成完成分发
     */
    internal fun notifyCoverGenerated(taskUuid: String) {
        // Reached from MinutesUpdateSyncHandler when a result push reports
        // minutes_cover_generated.
        listeners.forEach { listener ->
            listener.onCoverGenerated(taskUuid)
        }
    }

    /**
     * 分发硬件文件信息更新。
     */
    fun notifyHardwareFileInfoUpdated(taskUuid: String, hardwareFileInfo: HardwareFileInfoModel) {
        // This forwards to HardwareFileInfoDispatcher before the loop below, so its listeners see
        // the update first. An object registered with both dispatchers receives the info twice.
        HardwareFileInfoDispatcher.notifyReceived(taskUuid, hardwareFileInfo)
        listeners.forEach { listener ->
            listener.onHardwareFileInfoUpdated(taskUuid, hardwareFileInfo)
        }
    }

    /**
     * 分发说话人列表更新。
     */
    fun notifySpeakerListUpdated(taskId: Long, taskUuid: String) {
        // taskId and taskUuid are passed through unchanged, and nothing here checks that they name
        // the same task.
        listeners.forEach { listener ->
            listener.onSpeakerListUpdated(taskId, taskUuid)
        }
    }

    /**
     * 分发摘要生成完成。
     */
    fun notifySummaryGenerated(taskUuid: String) {
        listeners.forEach { listener ->
            listener.onSummaryGenerated(taskUuid)
        }
    }

    /**
     * 分发标题在线修改推送。
     */
    fun notifyTitleChanged(taskUuid: String, title: String) {
        titleChangeListeners.forEach { listener ->
            listener.onTitleChanged(taskUuid, title)
        }
    }

    /**
     * 分发全文转写完成
     */
    internal fun notifyTranscribeCompleted(taskUuid: String) {
        // Reached from MinutesUpdateSyncHandler when a result push reports transcribe_completed.
        listeners.forEach { listener ->
            listener.onTranscribeCompleted(taskUuid)
        }
    }

    /**
     * 分发开始转写
     */
    fun notifyTranscribeStarted(taskUuid: String) {
        listeners.forEach { listener ->
            listener.onTranscribeStarted(taskUuid)
        }
    }

    /**
     * 分发声纹识别完成推送
     */
    fun notifyVoicePrintIdentifyCompleted(taskUuid: String) {
        listeners.forEach { listener ->
            listener.onVoicePrintIdentifyCompleted(taskUuid)
        }
    }

    /**
     * 移除普遍推送监听器
     */
    fun removeListener(listener: Listener) {
        // Removal matches by equality, so pass the instance that was added. Otherwise the
        // singleton keeps the listener reachable for the life of the process.
        listeners.remove(listener)
    }

    /**
     * 移除标题在线修改推送监听器
     */
    fun removeTitleChangeListener(listener: TitleChangeListener) {
        // A title listener that is never removed stays reachable in the same way.
        titleChangeListeners.remove(listener)
    }

    /**
     * 妙记状态推送监听器
     */
    interface Listener {
        /**
         * 成品封面生成完成
         */
        fun onCoverGenerated(taskUuid: String) = Unit

        /**
         * 收到硬件录音文件信息更新。
         */
        fun onHardwareFileInfoUpdated(taskUuid: String, hardwareFileInfo: HardwareFileInfoModel) = Unit

        /**
         * 收到说话人列表更新推送。
         */
        fun onSpeakerListUpdated(taskId: Long, taskUuid: String) = Unit

        /**
         * 收到摘要生成完成。
         */
        fun onSummaryGenerated(taskUuid: String)

        /**
         * 全文转写完成
         */
        fun onTranscribeCompleted(taskUuid: String)

        /**
         * 开始全文转写
         */
        fun onTranscribeStarted(taskUuid: String) = Unit

        /**
         * 声纹识别完成
         */
        fun onVoicePrintIdentifyCompleted(taskUuid: String) = Unit
    }

    /**
     * 标题修改推送监听器
     */
    fun interface TitleChangeListener {
        /**
         * 标题已修改。
         */
        fun onTitleChanged(taskUuid: String, title: String)
    }
}
