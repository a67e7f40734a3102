/*
 * Holds an editable span of text, given as a start index and a length, together with optional
 * audio timing and server-side identifiers. It can make an independent copy of itself.
 */
package com.obtaren.qwnote.paas.detail.model

/**
 * 可编辑的 Mark 类
 *
 * @param index 起始位置
 * @param length 标签长度
 * @param startTime 语音开始时间
 * @param endTime 语音结束时间
 * @param wordId 词语在服务器端的 wordId
 * @param type 词语在服务器端的 type
 * @param noteId 词语在服务器端的 noteId
 */
class EditableMark(
    var index: Int,
    var length: Int,
    val startTime: Long? = null,
    val endTime: Long? = null,
    val wordId: String? = null,
    val type: Int? = null,
    val noteId: Long? = null
) {
    /**
     * 深拷贝方法
     */
    fun deepCopy(): EditableMark {
        // Only index and length are var. The new instance gets its own copies of them, so shifting
        // the copy's span leaves the original's span where it was.
        return EditableMark(
            index = this.index,
            length = this.length,
            startTime = this.startTime,
            endTime = this.endTime,
            wordId = this.wordId,
            type = this.type,
            noteId = this.noteId
        )
    }
}
