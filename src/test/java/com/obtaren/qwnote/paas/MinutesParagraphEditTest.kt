/*
 * Checks MinutesParagraphEditSession.replaceRange. Removing text drops marks inside the removed
 * span and shifts later marks left, while the source paragraph keeps its own marks. Text edits
 * also apply to a paragraph that has no word map.
 */
package com.obtaren.qwnote.paas

import com.obtaren.qwnote.paas.detail.edit.MinutesParagraphEditSession
import com.obtaren.qwnote.paas.detail.model.EditableMark
import com.obtaren.qwnote.paas.detail.model.MinutesParagraph
import com.obtaren.qwnote.paas.detail.model.MinutesWord
import java.util.TreeMap
import org.junit.Assert.assertEquals
import org.junit.Test

class MinutesParagraphEditTest {
    @Test
    fun deletingTextDropsMarksInsideAndShiftsLaterOnes() {
        val words = TreeMap<Long, MinutesWord>().apply { put(0L, MinutesWord("w0", 0L, 1000L, "hello world")) }
        val paragraph = MinutesParagraph(
            "p1", 0L, 1000L, "A", "hello world", words,
            marks = listOf(EditableMark(0, 5), EditableMark(6, 5)),
        )
        val session = MinutesParagraphEditSession().apply { setSource(listOf(paragraph)) }

        // Removing 6 characters at 0 deletes "hello ", so mark (0,5) lies inside and is dropped,
        // and mark (6,5) on "world" moves left by 6 to (0,5).
        session.replaceRange(0L, 0, 6, "")

        val edited = session.currentParagraphs().single()
        assertEquals("world", edited.content)
        assertEquals(listOf(0 to 5), edited.marks!!.map { it.index to it.length })
        // The source paragraph still holds both marks, so the session edits a copy.
        assertEquals(2, paragraph.marks!!.size)
    }

    @Test
    fun editingAParagraphWithoutWordsKeepsItsText() {
        val paragraph = MinutesParagraph("p1", 0L, 1000L, "A", "hello world", null)
        val session = MinutesParagraphEditSession().apply { setSource(listOf(paragraph)) }

        // Removing 6 characters at offset 5 leaves "hello"; then inserting "!" with length 0 at
        // offset 5 appends it.
        session.replaceRange(0L, 5, 6, "")
        assertEquals("hello", session.currentParagraphs().single().content)
        session.replaceRange(0L, 5, 0, "!")
        assertEquals("hello!", session.currentParagraphs().single().content)
    }
}
