/*
 * Turns an RPC paragraph model into an editable paragraph. It resolves the start time, end time,
 * id and speaker through fallback chains, builds a word map keyed by start time along with the
 * joined text, and keeps only the marks that have an index and a length. Translation data sits in
 * three separate nullable fields: applyTranslate sets them, clearTranslate empties them and
 * snapshotTranslate copies them. Both from and translationFrom share buildWordsAndText, which
 * forces word start keys to rise strictly so no word overwrites another in the TreeMap.
 */
package com.obtaren.qwnote.paas.detail.model

import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesSentenceModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesWordModel
import java.util.TreeMap

/**
 * 可编辑段落模型。
 */
class MinutesParagraph(
    val paragraphId: String,
    val startMs: Long,
    val endMs: Long,
    var speakerName: String,
    var content: String,
    var words: TreeMap<Long, MinutesWord>?,
    var marks: List<EditableMark>? = null,
    val originModel: MinutesParagraphModel? = null,
    var translateContent: String? = null,
    var translateWords: TreeMap<Long, MinutesWord>? = null,
    var translateMarks: List<EditableMark>? = null
) {
    /** 应用翻译数据 */
    fun applyTranslate(translation: MinutesParagraphTranslation) {
        // The map and list references from translation are stored as they are, so later changes to
        // them show through here; snapshotTranslate gives a detached copy.
        translateContent = translation.content
        translateWords = translation.words
        translateMarks = translation.marks
    }

    /** 清除翻译数据 */
    fun clearTranslate() {
        // All three fields are nulled together, so snapshotTranslate returns null until new
        // translation data is applied.
        translateContent = null
        translateWords = null
        translateMarks = null
    }

    /**
     * Words and marks are copied element by element into new collections under the same keys,
     * while originModel is shared with the copy.
     */
    fun deepCopy(): MinutesParagraph {
        return MinutesParagraph(
            paragraphId = paragraphId,
            startMs = startMs,
            endMs = endMs,
            speakerName = speakerName,
            content = content,
            words = words?.mapValues { it.value.deepCopy() }?.let { TreeMap(it) },
            marks = marks?.map { it.deepCopy() },
            originModel = originModel,
            translateContent = translateContent,
            translateWords = translateWords?.mapValues { it.value.deepCopy() }?.let { TreeMap(it) },
            translateMarks = translateMarks?.map { it.deepCopy() }
        )
    }


    /**
     * 提取当前翻译数据快照
     */
    fun snapshotTranslate(): MinutesParagraphTranslation? {
        // A snapshot is produced if any one field is set; a null translateContent then becomes an
        // empty string.
        if (translateContent == null && translateWords == null && translateMarks == null) return null

        return MinutesParagraphTranslation(
            startMs = startMs,
            content = translateContent.orEmpty(),
            words = deepCopyWords(translateWords),
            marks = translateMarks?.map { it.deepCopy() }
        )
    }

    companion object {
        fun from(model: MinutesParagraphModel): MinutesParagraph {
            // Start falls back from the paragraph time to the first sentence, then to that
            // sentence's first word, then to 0.
            val start = model.startTime
                ?: model.content?.firstOrNull()?.startTime
                ?: model.content?.firstOrNull()?.words?.firstOrNull()?.startTime
                ?: 0L

            // End falls back the same way from the last sentence and word, and finally to start,
            // which gives a zero-length paragraph.
            val end = model.endTime
                ?: model.content?.lastOrNull()?.endTime
                ?: model.content?.lastOrNull()?.words?.lastOrNull()?.endTime
                ?: start

            // For example, a null uuid with index 3 gives the id "3"; the id also prefixes
            // generated word ids.
            val id = model.uuid?.toString()
                ?: model.index?.toString()
                ?: start.toString()

            val (text, words) = buildWordsAndText(model, id, start, end)

            // Marks missing index or length are dropped, so the zero defaults below never take
            // effect.
            val marks = model.mark
                .orEmpty()
                .filter { it.index != null && it.length != null }
                .map { mark ->
                    EditableMark(
                        index = mark.index ?: 0,
                        length = mark.length ?: 0,
                        startTime = mark.startTime,
                        endTime = mark.endTime,
                        wordId = mark.wordId,
                        type = mark.type,
                        noteId = mark.noteId,
                    )
                }

            // The first non-blank name among display nickname, voiceprint nick and sub-speaker
            // nickname wins; the last fallback may still be blank.
            val speaker = model.speakerDisplayModel?.nickName?.takeIf { it.isNotBlank() }
                ?: model.voicePrintSpeakerModel?.nick?.takeIf { it.isNotBlank() }
                ?: model.subSpeakerNickname?.takeIf { it.isNotBlank() }
                ?: model.nickName.orEmpty()

            return MinutesParagraph(
                paragraphId = id,
                startMs = start,
                endMs = end,
                speakerName = speaker,
                content = text,
                words = words,
                marks = marks,
                originModel = model
            )
        }

        /**
         * 构造词汇和文本
         */
        private fun buildWordsAndText(
            model: MinutesParagraphModel,
            idPrefix: String,
            startMs: Long,
            endMs: Long
        ): Pair<String, TreeMap<Long, MinutesWord>> {
            // Keys are word start times in ms; lastStartMs begins below any real start, so the
            // first word keeps its raw start.
            val wordMap = TreeMap<Long, MinutesWord>()
            val contentBuilder = StringBuilder()
            var lastStartMs = Long.MIN_VALUE

            model.content.orEmpty().forEachIndexed { sentenceIndex, sentence ->
                sentence.words.orEmpty().forEachIndexed { wordIndex, word ->
                    val textSegment = word.word.orEmpty()
                    // Empty word texts are skipped: they get no map entry and do not move the
                    // character offset.
                    if (textSegment.isNotEmpty()) {
                        // Without a word or sentence start, the fallback is the paragraph start
                        // plus the number of characters collected so far.
                        val rawStart = word.startTime ?: sentence.startTime ?: (startMs + contentBuilder.length)
                        // 保证各词的开始时间严格递增
                        lastStartMs = if (rawStart <= lastStartMs) lastStartMs + 1 else rawStart
                        // Example: raw starts 100, 100 and 90 become keys 100, 101 and 102,
                        // keeping every word in input order.
                        val wordStart = lastStartMs
                        // The end time is not adjusted along with the start, so it can fall before
                        // the adjusted start.
                        val wordEnd = word.endTime ?: sentence.endTime ?: endMs
                        // Generated ids follow the pattern "7-word-0-2" for the third word of the
                        // first sentence in paragraph 7.
                        val wordId = word.wordId?.takeIf { it.isNotBlank() } ?: "$idPrefix-word-${sentenceIndex}-${wordIndex}"
                        // This is the character offset where the word begins in the joined text,
                        // read before the word is appended.
                        val startInParagraph = contentBuilder.length
                        // Takes the start of the first sub-sentence whose half-open range contains
                        // the adjusted word start, skipping any without both bounds; the result is
                        // null if none matches.
                        val statementStart = sentence.subSentences.orEmpty().firstNotNullOfOrNull { subSentence ->
                            val subStart = subSentence.startTime ?: return@firstNotNullOfOrNull null
                            val subEnd = subSentence.endTime ?: return@firstNotNullOfOrNull null
                            subStart.takeIf { wordStart >= it && wordStart < subEnd }
                        }
                        wordMap[wordStart] = MinutesWord(
                            wordId = wordId,
                            startMs = wordStart,
                            endMs = wordEnd,
                            content = textSegment,
                            index = startInParagraph,
                            sentenceModel = sentence,
                            subSentenceStartMs = statementStart,
                            originModel = word,
                        )
                        contentBuilder.append(textSegment)
                    }
                }
            }

            // When no word had text, the paragraph's plain text becomes a single word spanning the
            // whole paragraph.
            var text = if (contentBuilder.isNotEmpty()) {
                contentBuilder.toString()
            } else {
                (model.paragraph ?: "").takeIf { it.isNotEmpty() }.orEmpty().also {
                    if (it.isNotEmpty()) {
                        // The key prefers the raw model start and otherwise uses the resolved
                        // paragraph start.
                        val wordStart = model.startTime ?: startMs
                        wordMap[wordStart] = MinutesWord(
                            wordId = "$idPrefix#0",
                            startMs = wordStart,
                            endMs = endMs,
                            content = it,
                            index = 0,
                            sentenceModel = MinutesSentenceModel().apply {
                                uid = model.uid
                                startTime = model.startTime
                                endTime = model.endTime
                            },
                            originModel = MinutesWordModel().apply {
                                startTime = model.startTime
                                endTime = model.endTime
                                // This id is built from uuid directly, so it differs from the
                                // MinutesWord id, which uses idPrefix.
                                wordId = "${model.uuid}#0"
                            }
                        )
                    }
                }
            }
            // Both the text and the map are empty when the model has neither word text nor
            // paragraph text.
            return text to wordMap
        }

        /**
         * 由段落模型构造翻译数据，缺少开始时间时返回 null
         */
        fun translationFrom(model: MinutesParagraphModel): MinutesParagraphTranslation? {
            // Unlike from, there is no fallback for the start time, so an untimed model yields no
            // translation.
            val start = model.startTime ?: return null
            val end = model.endTime
                ?: model.content?.lastOrNull()?.endTime
                ?: model.content?.lastOrNull()?.words?.lastOrNull()?.endTime
                ?: start

            val id = model.uuid?.toString() ?: model.index?.toString() ?: start.toString()

            // Words, text, marks and speaker are derived exactly as in from, using the same id
            // prefix rule.
            val (text, words) = buildWordsAndText(model, id, start, end)

            val marks = model.mark
                .orEmpty()
                .filter { it.index != null && it.length != null }
                .map { mark ->
                    EditableMark(
                        index = mark.index ?: 0,
                        length = mark.length ?: 0,
                        startTime = mark.startTime,
                        endTime = mark.endTime,
                        wordId = mark.wordId,
                        type = mark.type,
                        noteId = mark.noteId,
                    )
                }

            val speaker = model.speakerDisplayModel?.nickName?.takeIf { it.isNotBlank() }
                ?: model.voicePrintSpeakerModel?.nick?.takeIf { it.isNotBlank() }
                ?: model.subSpeakerNickname?.takeIf { it.isNotBlank() }
                ?: model.nickName.orEmpty()

            // Unlike a snapshot, this translation also carries the paragraph id, speaker, end time
            // and source model.
            return MinutesParagraphTranslation(
                startMs = start,
                content = text,
                words = words,
                marks = marks,
                paragraphId = id,
                speakerName = speaker,
                originModel = model,
                endMs = end
            )
        }
    }
}
