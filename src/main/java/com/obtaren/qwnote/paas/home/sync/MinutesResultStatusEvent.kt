/*
 * Classifies result-status pushes. Each check first requires the model's nameSpace to equal
 * NAME_SPACE and then compares the event name, so a matching name under another nameSpace yields
 * false.
 */
package com.obtaren.qwnote.paas.home.sync

/**
 * 妙记结果状态推送事件。
 *
 * 复用 SeparateStatusEvent 数据实体中的成品封面生成(minutes_cover_generated)、文本转写完成(transcribe_completed)推送
 */
class MinutesResultStatusEvent(model: SeparateStatusEvent) : MinutesPushEvent(model) {
    override val nameSpace: String = NAME_SPACE


    /**
     * 成品封面生成完成。
     */
    fun isCoverGenerated(): Boolean {
        // 结果推送场景中成品封面生成完成事件名称
        return isCurrentNameSpace() && eventName == "minutes_cover_generated"
    }

    /**
     * 全文转写完成。
     */
    fun isTextComplete(): Boolean {
        // 结果推送场景中逐字稿转写完成事件名称
        return isCurrentNameSpace() && eventName == "transcribe_completed"
    }

    /**
     * MinutesUpdateSyncHandler reads NAME_SPACE to filter events before wrapping them.
     */
    companion object {
        // 复用 SeparateStatusEvent 数据格式的结果推送场景名称
        const val NAME_SPACE = "MinutesResultStatusChange"
    }
}
