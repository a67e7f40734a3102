/*
 * Turns mission records into MelvaDorItem values and into plain text for copying. Both paths
 * resolve the conversation type first, then take the payload from output, or extension when output
 * is blank, and parse it leniently so bad JSON reads as empty strings. Memo text comes from
 * content, else input; office tasks split a trailing env block into one line per speaker; other
 * types join each turn's user and AI texts.
 */
package com.obtaren.qwnote.quabezo.melvador

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.obtaren.qwnote.quabezo.melvador.rpc.model.MissionInfoModel

internal object AudioConversationParser {
    fun item(mission: MissionInfoModel): MelvaDorItem? {
        // Unknown types and blank ids yield null instead of a partial item.
        val type = AudioConversationType.fromMission(mission.type, mission.conversationType) ?: return null
        val missionId = mission.missionId?.takeIf(String::isNotBlank) ?: return null
        val payload = mission.output?.takeIf(String::isNotBlank) ?: mission.extension
        val json = parseJsonObject(payload)
        // A blank mission title falls back to the payload's title key, or empty.
        val title = mission.title.orEmpty().ifBlank { readJsonString(json, "title") }
        return MelvaDorItem(
            melvaDorId = missionId,
            content = if (type == AudioConversationType.MEMO) memoText(mission) else title,
            createdAtMs = mission.createTime ?: 0L,
            durationMs = mission.durationMs ?: 0L,
            audioUrl = mission.audioUrl.orEmpty(),
            conversationType = type,
            title = title,
            jumpUrl = mission.jumpUrl.orEmpty().ifBlank { readJsonString(json, "jumpUrl") },
        )
    }

    /**
     * 复制的是用户可读的会话正文。
     */
    fun copyText(mission: MissionInfoModel): String {
        // Unrecognised types copy as empty text, just as item returns null for them.
        val type = AudioConversationType.fromMission(mission.type, mission.conversationType) ?: return ""
        if (type == AudioConversationType.MEMO) return memoText(mission)
        val payload = mission.output?.takeIf(String::isNotBlank) ?: mission.extension
        val json = parseJsonObject(payload)
        if (type == AudioConversationType.QWEN_OFFICE) return qwenOfficeCopyText(json)
        // Other agent payloads must hold a turns array; anything else copies as empty.
        val turns = json?.get("turns") as? JSONArray ?: return ""
        return turns.filterIsInstance<JSONObject>()
            .filterNot { readJsonString(it, "itemType") == "notice" }
            .mapNotNull { turn ->
                val segments = buildList {
                    // User text comes first, then each string in aiTexts; non-string entries are
                    // skipped.
                    readJsonString(turn, "userText").takeUnless(String::isBlank)?.let(::add)
                    (turn["aiTexts"] as? JSONArray).orEmpty().filterIsInstance<String>().forEach(::add)
                }
                // Turns with no non-blank segment are dropped, so no empty paragraph appears
                // between turns.
                segments.filter(String::isNotBlank).joinToString(separator = "\n").takeIf(String::isNotBlank)
            }
            .joinToString(separator = "\n\n")
    }

    private fun qwenOfficeCopyText(json: JSONObject?): String {
        val taskContent = readJsonString(json, "taskContent")
        // Without a trailing context/env block the whole task content is copied unchanged.
        val envMatch = ENV_ELEMENT.find(taskContent) ?: return taskContent
        val content = taskContent.substring(0, envMatch.range.first).trimEnd()
        val env = envMatch.groupValues[1].trim()
        // Each label start splits the env text; e.g. "Ann: hi Bob: yo" gives starts 0 and 7 and
        // boundaries 0, 7, 15, so messages "Ann: hi" and "Bob: yo".
        val starts = SPEAKER_LABEL.findAll(env).map { it.range.first }.toList()
        // The leading 0 keeps text before the first label, and distinct drops the empty slice when
        // a label starts at 0.
        val boundaries = (listOf(0) + starts + env.length).distinct()
        val messages = boundaries.zipWithNext { start, end ->
            env.substring(start, end).replace(WHITESPACE, " ").trim()
        }.filter(String::isNotEmpty)
        // Either part may be empty; only non-empty parts are joined with a blank line.
        return listOf(content, messages.joinToString(separator = "\n"))
            .filter(String::isNotEmpty)
            .joinToString(separator = "\n\n")
    }

    private fun memoText(mission: MissionInfoModel): String {
        // Content wins when it yields non-blank text; otherwise input is read the same way.
        mission.content.orEmpty().let { raw ->
            val text = if (raw.isBlank()) "" else if (raw.trimStart().startsWith("{")) readJsonString(parseJsonObject(raw), "text") else raw
            if (text.isNotBlank()) return text
        }
        return mission.input.orEmpty().let { raw ->
            if (raw.isBlank()) "" else if (raw.trimStart().startsWith("{")) readJsonString(parseJsonObject(raw), "text") else raw
        }
    }

    private fun parseJsonObject(text: String?): JSONObject? {
        if (text.isNullOrBlank()) return null
        return try {
            // A valid non-object such as an array also becomes null through the safe cast.
            JSON.parse(text) as? JSONObject
        } catch (e: JSONException) {
            null
        }
    }

    /**
     * Missing keys, non-string values and a null object all read as empty.
     */
    private fun readJsonString(json: JSONObject?, key: String): String = json?.get(key) as? String ?: ""

    private val WHITESPACE = Regex("\\s+")
    /**
     * Matches only at the very end of the text, ignoring case; group 1 is the env body, matched
     * lazily.
     */
    private val ENV_ELEMENT = Regex("<context\\b[^>]*>\\s*<env\\b[^>]*>([\\s\\S]*?)</env>\\s*</context>\\s*$", RegexOption.IGNORE_CASE)
    /**
     * A label is a capitalised word plus up to five more words, or one to twenty CJK ideographs,
     * then a colon, at the start or after whitespace.
     */
    private val SPEAKER_LABEL = Regex("(?:^|\\s)([A-Z][A-Za-z0-9'’._-]*(?:\\s+[A-Za-z][A-Za-z0-9'’._-]*){0,5}|[\\u4e00-\\u9fff]{1,20}):\\s*")
}
