/*
 * Tracks in-progress edits to transcript paragraphs against a source snapshot, with both keyed by
 * startMs. Edits enter through replaceRange or modifyParagraph. The first real change deep-copies
 * the source paragraph, and later edits go to that copy by shifting character offsets in its word
 * map and mark list. buildRequest turns the pending copies into an update request and records the
 * text it sent. applyServerResult refreshes untouched paragraphs from the server. It then merges
 * only the edits whose text still matches what was sent, so typing done during a save stays
 * pending.
 */
package com.obtaren.qwnote.paas.detail.edit

import com.obtaren.qwnote.paas.detail.model.MinutesParagraph
import com.obtaren.qwnote.paas.detail.model.MinutesWord
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesMarkModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesModifyParagraphModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesSentenceModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesUpdateParagraphRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesWordModel
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.TreeMap

/**
 * Paragraph edit session.
 *
 * It owns the source snapshot and a sparse set of modified paragraphs. It builds
 * a request from the modified paragraphs, and applies the server response back
 * into the source snapshot.
 */
class MinutesParagraphEditSession {

    /**
     * Authoritative paragraphs in the order setSource gave them. They are replaced only by server
     * results or by converged local edits in applyServerResult.
     */
    private val sourceParagraphs = LinkedHashMap<Long, MinutesParagraph>()
    /**
     * Deep copies of edited paragraphs. A TreeMap makes buildRequest emit them in ascending start
     * time. An entry exists only after a real text change and leaves on convergence,
     * discardChanges or setSource.
     */
    private val modifiedParagraphs = TreeMap<Long, MinutesParagraph>()
    // 本次保存请求发出的段落内容：startMs -> content，
    // 应用服务端结果时用来判断已修改段落能否收敛。
    private var baseContents: Map<Long, String>? = null

    /**
     * 构建保存请求，并记录本次发出的各段落内容，供 [applyServerResult] 比对。
     */
    fun buildRequest(taskUuid: String): MinutesUpdateParagraphRequestModel? {
        // With nothing edited no request is built, and baseContents keeps its previous value.
        if (modifiedParagraphs.isEmpty()) return null
        // 记录本次发出的内容，已修改段落只在内容仍一致时才并入源段落。
        val snapshot = modifiedParagraphs
        // mapValues copies into a new map, so later typing on the same paragraph objects cannot
        // alter what was recorded as sent. Paragraphs without originModel are recorded here even
        // though they are skipped below.
        baseContents = snapshot.mapValues { (_, value) -> value.content }
        val request = MinutesUpdateParagraphRequestModel().apply {
            this.taskUuid = taskUuid
            modifyParagraphs = ArrayList()
        }
        snapshot.values.forEach { paragraph ->
            val model = paragraph.originModel ?: return@forEach
            val paragraphModel = MinutesModifyParagraphModel().apply {
                paragraphId = model.uuid
                uid = model.uid
                nickName = model.nickName
                startTime = model.startTime
                endTime = model.endTime
                this.paragraph = paragraph.content
                speakerId = model.speakerId
                subSpeakerUid = model.subSpeakerUid
                subSpeakerNickname = model.subSpeakerNickname
                subSpeakerId = model.subSpeakerId
            }

            val sentences = ArrayList<MinutesSentenceModel>()
            var activeSentence: MinutesSentenceModel? = null
            // Words arrive in startMs order. Consecutive words whose sentenceModel has the same
            // startTime are merged into one sentence, and any change starts a new one. Example:
            // words a and b with sentence start 100, then c with 200, give sentences "ab" and "c".
            // A word with no sentenceModel compares as null and joins an active sentence whose
            // startTime is also null.
            paragraph.words?.values?.forEach { word ->
                val wordModel = MinutesWordModel().apply {
                    this.word = word.content
                    startTime = word.startMs
                    endTime = word.originModel?.endTime
                    wordId = word.originModel?.wordId
                }
                val current = activeSentence
                if (current != null && current.startTime == word.sentenceModel?.startTime) {
                    current.sentence = (current.sentence ?: "") + word.content
                    current.words.add(wordModel)
                } else {
                    val newSentence = MinutesSentenceModel().apply {
                        uid = word.sentenceModel?.uid
                        startTime = word.sentenceModel?.startTime
                        endTime = word.sentenceModel?.endTime
                        sentence = word.content
                        words = mutableListOf(wordModel)
                    }
                    activeSentence = newSentence
                    sentences.add(newSentence)
                }
            }
            paragraphModel.content = sentences
            // An empty mark list is sent as null rather than as an empty list.
            paragraphModel.mark = paragraph.marks?.map { mark ->
                MinutesMarkModel().apply {
                    startTime = mark.startTime
                    endTime = mark.endTime
                    index = mark.index
                    length = mark.length
                    wordId = mark.wordId
                    type = mark.type
                }
            }?.takeIf { it.isNotEmpty() }

            request.modifyParagraphs.add(paragraphModel)
        }
        return request
    }

    /**
     * 应用服务端返回的最新段落。
     *
     * 未编辑段直接替换为服务端版本（保留本地翻译）；已编辑段仅当
     * 其内容与 [buildRequest] 时发出的内容一致时才并入源段落。
     * 返回并入源段落的段落 startMs。
     */
    fun applyServerResult(itemList: List<MinutesParagraphModel>?): List<Long> {
        // Untouched paragraphs take the server version directly. Entries without startTime,
        // unknown to the source snapshot, or currently being edited are ignored, so pending local
        // edits are never overwritten here.
        itemList.orEmpty().forEach { remote ->
            val key = remote.startTime ?: return@forEach
            if (!sourceParagraphs.containsKey(key)) return@forEach
            if (modifiedParagraphs.containsKey(key)) return@forEach
            val localTranslate = sourceParagraphs[key]
            // Translation fields are carried over from the replaced local paragraph, so a refresh
            // keeps the translation already applied.
            sourceParagraphs[key] = MinutesParagraph.from(remote).apply {
                translateContent = localTranslate?.translateContent
                translateWords = localTranslate?.translateWords
                translateMarks = localTranslate?.translateMarks
            }
        }

        val base = baseContents
        // Cleared before merging so the recorded contents are compared only once. A later call
        // without a new buildRequest keeps every pending edit.
        baseContents = null
        val updatedIds = mutableListOf<Long>()
        val iterator = modifiedParagraphs.entries.iterator()
        while (iterator.hasNext()) {
            val (key, localParagraph) = iterator.next()
            // Example: the request sent "abc" for key 100, and the user then typed "abcd" before
            // the response arrived. The texts differ, so the edit stays pending for the next save.
            val convergedContent = base != null && base[key] == localParagraph.content
            if (convergedContent) {
                updatedIds.add(key)
                sourceParagraphs[key] = localParagraph
                iterator.remove()
            }
        }
        return updatedIds
    }

    /**
     * Resets all edit state. Paragraphs sharing a startMs keep only the last one.
     */
    fun setSource(paragraphs: List<MinutesParagraph>) {
        sourceParagraphs.clear()
        modifiedParagraphs.clear()
        baseContents = null
        paragraphs.forEach { sourceParagraphs[it.startMs] = it }
    }

    /** 当前可编辑段落：以源段落为基础，用已修改的版本覆盖，按 startMs 排序。 */
    fun currentParagraphs(): List<MinutesParagraph> = sourceParagraphs.values
        .map { sourceParagraph -> modifiedParagraphs[sourceParagraph.startMs] ?: sourceParagraph }
        .sortedBy { it.startMs }

    fun replaceRange(startTime: Long, start: Int, length: Int, replacement: String): Boolean {
        // Uses the edited copy when one exists so successive replacements build on each other.
        // Example: content "hello world", start 6, length 5, replacement "there" gives end 11 and
        // new text "hello there". This is forwarded as before 5 and count 5, a delete followed by
        // an insert.
        val paragraph = modifiedParagraphs[startTime] ?: sourceParagraphs[startTime] ?: return false
        val content = paragraph.content
        val end = start + length
        if (start < 0 || end > content.length || start > end) return false
        val newContent = content.substring(0, start) + replacement + content.substring(end)
        modifyParagraph(startTime, newContent, start, length, replacement.length)
        return true
    }

    fun discardChanges() {
        modifiedParagraphs.clear()
        baseContents = null
    }

    fun hasChanges() = modifiedParagraphs.isNotEmpty()

    fun isModified(startTime: Long) = modifiedParagraphs.containsKey(startTime)

    fun modifiedCount() = modifiedParagraphs.size

    /**
     * start is the edit offset in the old text, before is the number of removed characters, count
     * is the number inserted, and afterText is the full new text. When both before and count are
     * zero, only content is reassigned.
     */
    fun modifyParagraph(
        startTime: Long,
        afterText: CharSequence,
        start: Int,
        before: Int,
        count: Int
    ) {
        if (!modifiedParagraphs.containsKey(startTime)) {
            val base = sourceParagraphs[startTime] ?: return
            // A change that leaves the text equal to the source creates no modified entry, so
            // hasChanges stays false.
            if (base.content == afterText.toString()) return
            // 首次修改时复制源段落。
            modifiedParagraphs[startTime] = base.deepCopy()
        }
        val paragraph = modifiedParagraphs[startTime] ?: return
        if (paragraph.content == afterText.toString()) return
        when {
            before == 0 && count > 0 -> {
                insertWordText(afterText, start, count, paragraph)
            }

            before > 0 && count == 0 -> {
                deleteWordRange(start, before, paragraph)
            }

            before > 0 && count > 0 -> {
                deleteWordRange(start, before, paragraph)
                insertWordText(afterText, start, count, paragraph)
            }
        }
        // Marks follow the same offsets as words. On insert, marks starting at or after start move
        // right by count, and a mark covering start grows. Example: mark index 3 length 4 (end 7)
        // with 2 inserted at 5: 3 < 5 < 7, so its length becomes 6.
        val paragraphMarks = paragraph.marks
        if (!paragraphMarks.isNullOrEmpty()) {
            when {
                before == 0 && count > 0 -> {
                    paragraph.marks?.forEach { mark ->
                        if (mark.index >= start) {
                            mark.index += count
                        } else {
                            if (start < mark.index + mark.length) {
                                mark.length += count
                            }
                        }
                    }
                }

                before > 0 && count == 0 -> {
                    deleteMarkRange(start, before, paragraph)
                }

                before > 0 && count > 0 -> {
                    // Deleting first means the insert shift applies to marks that are already
                    // shrunk or removed.
                    deleteMarkRange(start, before, paragraph)
                    paragraph.marks?.forEach { mark ->
                        if (mark.index >= start) {
                            mark.index += count
                        } else {
                            if (start < mark.index + mark.length) {
                                mark.length += count
                            }
                        }
                    }
                }
            }
        }
        paragraph.content = afterText.toString()
        // When the paragraph has words, their texts are concatenated and override the typed text
        // whenever they differ. This keeps content equal to the words that buildRequest sends as
        // sentences.
        val stringBuilder = StringBuilder()
        paragraph.words?.values?.forEach { word ->
            stringBuilder.append(word.content)
        }
        if (!paragraph.words.isNullOrEmpty() && paragraph.content != stringBuilder.toString()) {
            paragraph.content = stringBuilder.toString()
        }
    }

    companion object {

        private fun insertWordText(
            after: CharSequence, queueIndex: Int, insertLength: Int, paragraph: MinutesParagraph
        ) {
            // The inserted text is the slice of after from queueIndex for insertLength characters,
            // placed by character offset (word.index).
            val insertedText = after.subSequence(queueIndex, queueIndex + insertLength).toString()
            if (paragraph.words == null) {
                paragraph.words = TreeMap()
            }
            val words = paragraph.words!!
            // With no words yet, one word covering the paragraph is created, keyed by the
            // paragraph start, with an id built from originModel uuid or paragraphId.
            if (words.isEmpty()) {
                val startTime = paragraph.startMs
                val endTime = paragraph.originModel?.endTime ?: paragraph.endMs
                val uuid = (paragraph.originModel?.uuid ?: paragraph.paragraphId)
                val wordId = "${uuid}#0"
                words[startTime] = MinutesWord(
                    wordId,
                    startTime,
                    endTime,
                    after.toString(),
                    0,
                    MinutesSentenceModel().apply {
                        uid = paragraph.originModel?.uid
                        this.startTime = startTime
                        this.endTime = paragraph.originModel?.endTime
                    },
                    originModel = MinutesWordModel().apply {
                        this.endTime = paragraph.originModel?.endTime
                        this.wordId = wordId
                    }
                )
            } else {
                words.values.forEach { minutesWord ->
                    val endIndex = minutesWord.index + minutesWord.content.length
                    // Words ending before the insertion point are untouched. A word starting at or
                    // after it only shifts its index, except a word at offset 0 when inserting at
                    // 0, which takes the text as a prefix. A word ending exactly there gets the
                    // text as a suffix, and a word spanning it is split. Example: word index 3
                    // "abcd", queueIndex 5, text "XY" splits at 2 into "abXYcd".
                    if (endIndex >= queueIndex) {
                        minutesWord.content = if (minutesWord.index >= queueIndex) {
                            if (queueIndex == 0 && minutesWord.index == 0) {
                                insertedText.plus(minutesWord.content)
                            } else {
                                minutesWord.index += insertLength
                                return@forEach
                            }
                        } else if (endIndex == queueIndex) {
                            minutesWord.content.plus(insertedText)
                        } else {
                            val splitIndex = queueIndex - minutesWord.index
                            val before = minutesWord.content.substring(0, splitIndex)
                            val after = minutesWord.content.substring(splitIndex)
                            before + insertedText + after
                        }
                    }
                }
            }
        }

        private fun deleteWordRange(
            queueIndex: Int, deleteLength: Int, paragraph: MinutesParagraph
        ) {
            val deleteEndIndex = queueIndex + deleteLength
            val words = paragraph.words ?: return
            if (words.isEmpty()) return
            // Walks from the last startMs backward and stops at the first word ending at or before
            // queueIndex, which relies on offsets ascending with startMs. Removing through the
            // descending view's iterator also removes the entry from words.
            val iterator = words.descendingMap().entries.iterator()
            while (iterator.hasNext()) {
                val minutesWord = iterator.next().value
                val wordStartIndex = minutesWord.index
                val wordEndIndex = wordStartIndex + minutesWord.content.length
                if (wordEndIndex <= queueIndex) {
                    break
                }
                if (minutesWord.index >= deleteEndIndex) {
                    minutesWord.index -= deleteLength
                } else if (queueIndex <= minutesWord.index && wordEndIndex <= deleteEndIndex) {
                    iterator.remove()
                } else if (queueIndex <= minutesWord.index && minutesWord.index < deleteEndIndex) {
                    minutesWord.content =
                        minutesWord.content.substring(deleteEndIndex - minutesWord.index)
                    minutesWord.index = queueIndex
                } else {
                    // The word starts before the range: its middle is cut if it outlasts the
                    // range, otherwise its tail is cut.
                    if (deleteEndIndex < wordEndIndex) {
                        minutesWord.content = minutesWord.content.substring(
                            0, queueIndex - minutesWord.index
                        ) + minutesWord.content.substring(
                            deleteEndIndex - minutesWord.index
                        )
                    } else {
                        minutesWord.content =
                            minutesWord.content.substring(0, queueIndex - minutesWord.index)
                    }
                }
            }
        }

        private fun deleteMarkRange(queueIndex: Int, deleteLength: Int, paragraph: MinutesParagraph) {
            val deleteEndIndex = queueIndex + deleteLength
            val marks = paragraph.marks?.toMutableList() ?: return
            if (marks.isEmpty()) return
            // Same backward walk as deleteWordRange over the mark list, relying on marks being
            // ordered by index; lengths change instead of text. Example: mark index 1 length 6
            // (end 7) with offsets 2 to 4 deleted lies inside the mark, so its length drops to 4.
            val iterator = marks.listIterator(marks.size)
            while (iterator.hasPrevious()) {
                val mark = iterator.previous()
                val markStartIndex = mark.index
                val markEndIndex = markStartIndex + mark.length
                if (markEndIndex <= queueIndex) {
                    break
                }
                if (mark.index >= deleteEndIndex) {
                    mark.index -= deleteLength
                } else if (queueIndex <= mark.index && markEndIndex <= deleteEndIndex) {
                    iterator.remove()
                } else if (queueIndex <= mark.index && mark.index < deleteEndIndex) {
                    mark.length -= deleteEndIndex - mark.index
                    mark.index = queueIndex
                } else {
                    if (deleteEndIndex < markEndIndex) {
                        mark.length -= deleteLength
                    } else {
                        mark.length = queueIndex - mark.index
                    }
                }
            }
            paragraph.marks = marks
        }
    }
}
