/*
 * Holds the displayed paragraph list and applies, clears, snapshots and restores their
 * translations, matching each translation to a paragraph by startMs.
 */
package com.obtaren.qwnote.paas.detail.edit

import com.obtaren.qwnote.paas.detail.model.MinutesParagraph
import com.obtaren.qwnote.paas.detail.model.MinutesParagraphTranslation

class MinutesTextData {

    var paragraphs: List<MinutesParagraph> = emptyList()

    fun applyTranslate(translations: List<MinutesParagraphTranslation>): Int {
        if (translations.isEmpty()) return 0
        // Lookup by startMs. Paragraphs created below are added to it, so later translations with
        // the same startMs reuse them.
        val paragraphByStartMs = paragraphs.associateBy { it.startMs }.toMutableMap()
        val appendParagraphs = mutableListOf<MinutesParagraph>()

        translations.forEach { translation ->
            var paragraph = paragraphByStartMs[translation.startMs]
            // A translation without a matching paragraph gets an empty-content placeholder.
            // Placeholders are appended after the existing list, not sorted by start time.
            if (paragraph == null) {
                paragraph = MinutesParagraph(
                    paragraphId = translation.paragraphId,
                    startMs = translation.startMs,
                    endMs = translation.endMs,
                    speakerName = translation.speakerName,
                    content = "",
                    words = null,
                    originModel = translation.originModel
                ).also {
                    appendParagraphs.add(it)
                    paragraphByStartMs[translation.startMs] = it
                }
            }
            paragraph.applyTranslate(translation)
        }

        if (appendParagraphs.isNotEmpty()) {
            paragraphs = paragraphs + appendParagraphs
        }

        // Counts every translation applied, including those that created placeholders.
        return translations.size
    }

    fun clearTranslate() {
        paragraphs.forEach { it.clearTranslate() }
    }

    fun snapshotTranslate(): List<MinutesParagraphTranslation> {
        return buildList {
            paragraphs.forEach { paragraph ->
                paragraph.snapshotTranslate()?.let(::add)
            }
        }
    }

    fun restoreTranslate(snapshot: List<MinutesParagraphTranslation>) {
        // Clearing first drops translations that are absent from the snapshot. Placeholders
        // appended earlier remain in the list without a translation.
        clearTranslate()
        applyTranslate(snapshot)
    }
}
