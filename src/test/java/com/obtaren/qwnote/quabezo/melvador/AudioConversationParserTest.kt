/*
 * Checks how AudioConversationParser turns a MissionInfoModel into a list item and into copyable
 * text. The mission helper builds a fixed record (id "m1", duration 5000 ms), and each test sets
 * only the type, the conversation type and the JSON fields that case reads.
 */
package com.obtaren.qwnote.quabezo.melvador

import com.obtaren.qwnote.quabezo.melvador.rpc.model.MissionInfoModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AudioConversationParserTest {
    private fun mission(type: Int?, conversationType: String? = null) = MissionInfoModel().apply {
        missionId = "m1"
        this.type = type
        this.conversationType = conversationType
        createTime = 1000L
        durationMs = 5000L
    }

    @Test
    fun memoItemTakesTextFromContentThenInput() {
        // The content JSON carries an empty text, so the item's content comes from input instead.
        val item = AudioConversationParser.item(mission(0).apply { content = "{\"text\":\"\"}"; input = "spoken memo" })!!
        assertEquals("m1", item.melvaDorId)
        assertEquals("spoken memo", item.content)
        assertEquals(AudioConversationType.MEMO, item.conversationType)
        assertEquals(5000L, item.durationMs)
        // Type 2 with conversation type "memo" gives no item, and neither does a blank mission id.
        assertNull(AudioConversationParser.item(mission(2, "memo")))
        assertNull(AudioConversationParser.item(mission(0).apply { missionId = " " }))
    }

    @Test
    fun agentConversationCopiesTurnsAndOfficeSplitsSpeakers() {
        val call = mission(2, "call").apply {
            output = """{"title":"Call","turns":[{"userText":"hi","aiTexts":["hello",1]},{"itemType":"notice","userText":"x"}]}"""
        }
        assertEquals("Call", AudioConversationParser.item(call)!!.title)
        // The notice turn and the non-string entry 1 add nothing to the copied text.
        assertEquals("hi\nhello", AudioConversationParser.copyText(call))
        val office = mission(2, "qwen_office").apply {
            output = """{"taskContent":"Plan <context><env>Ann: hi Bob: yo</env></context>"}"""
        }
        // The text before the context tag comes first, then a blank line, then one line for each
        // speaker found inside env.
        assertEquals("Plan\n\nAnn: hi\nBob: yo", AudioConversationParser.copyText(office))
    }
}
