/*
 * Checks parseQuabezoRealtimeTranscript, which reads a TranscribeResult's JSON content into a
 * transcript only for the expected task and event. Also checks mapQuabezoTranscriptStartMs, which
 * places an ASR start time on the recording's timeline.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.paas.record.idl.TranscribeResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class QuabezoRealtimeTranscriptTest {
    private fun result(taskId: Long, event: Int, textType: String?, content: String?) = TranscribeResult().apply {
        this.taskId = taskId
        this.eventEnum = event
        this.textType = textType
        this.content = content
        this.sequence = 7L
    }

    @Test
    fun paragraphEndIsPlacedOnTheRecordTimeline() {
        val content = """{"timestamp":12000,"startTime":300,"isTranslateResult":true,
            "stableResult":[{"result":"hello ","targetLang":"en","index":4}],"dynamicResult":{"result":"world"}}"""
        // With task 42 expected and 0 and 10000 as the last two arguments, the transcript starts
        // at 2000 ms. Its text joins the stable and dynamic results, and its translation fields
        // come from the stable entry.
        val transcript = parseQuabezoRealtimeTranscript(result(42L, 4, "ParagraphEnd", content), 42L, 0L, 10000L)!!
        assertEquals("hello world", transcript.text)
        assertEquals(2000L, transcript.startMs)
        // A ParagraphEnd text type marks the transcript final.
        assertTrue(transcript.final)
        assertEquals("en", transcript.translationLanguage)
        assertEquals(4L, transcript.translationIndex)
        assertEquals(7L, transcript.sequence)
    }

    @Test
    fun otherTasksEventsAndBadPayloadsAreDropped() {
        val content = """{"stableResult":[{"result":"x"}]}"""
        // A wrong task id, an event other than 4, unparseable content and an empty stable list
        // each give null.
        assertNull(parseQuabezoRealtimeTranscript(result(1L, 4, null, content), 2L))
        assertNull(parseQuabezoRealtimeTranscript(result(2L, 3, null, content), 2L))
        assertNull(parseQuabezoRealtimeTranscript(result(2L, 4, null, "not json"), 2L))
        assertNull(parseQuabezoRealtimeTranscript(result(2L, 4, null, """{"stableResult":[]}"""), 2L))
    }

    @Test
    fun conferenceOffsetShiftsTheAsrStart() {
        // 500 + (10000 - 8000) = 2500. When the difference is negative, as in 500 + (8000 -
        // 10000), the start is held at 0. A zero second argument leaves 500 unshifted.
        assertEquals(2500L, mapQuabezoTranscriptStartMs(500L, 10000L, 8000L))
        assertEquals(0L, mapQuabezoTranscriptStartMs(500L, 8000L, 10000L))
        assertEquals(500L, mapQuabezoTranscriptStartMs(500L, 0L, 10000L))
    }
}
