/*
 * Represents one note attached to a recording. Empty mark-type notes are classed as placeholders
 * by their state code, and both flags need blank content, so a mark with text is never a
 * placeholder.
 */
package com.obtaren.qwnote.paas.detail.model

/**
 * 录音详情内的笔记。
 *
 * 仅当 [type] 为 [TYPE_MARK] 且 [content] 为空白时，按 [state] 表示「待生成」或「分析中」的占位标签。
 *
 * @property noteId 服务端笔记主键
 * @property type 笔记类型
 * @property content 笔记正文
 * @property relativeTimeMs 标记在录音中的时间（毫秒）
 * @property state 生成态；待生成占位为 [STATE_PENDING]，分析中为 [STATE_GENERATING]，可为空
 */
data class MinutesDetailNote(
    val noteId: Long,
    val type: Int,
    val content: String,
    val relativeTimeMs: Long,
    val state: Int? = null,
) {
    /** [STATE_GENERATING]：分析中的占位标签。 */
    val isAnalyzingMark: Boolean
        get() = type == TYPE_MARK && content.isBlank() && state == STATE_GENERATING

    /**
     * 待生成的 mark 占位（[STATE_PENDING]）；有正文的笔记为 false。
     */
    val isPendingMark: Boolean
        get() = type == TYPE_MARK && content.isBlank() && state == STATE_PENDING

    /**
     * A state of null, or any value other than 0 and 4, makes both placeholder flags false.
     */
    companion object {
        const val TYPE_MARK = 0

        /** 待生成。 */
        const val STATE_PENDING = 0

        /** 生成中。 */
        const val STATE_GENERATING = 4
    }
}
