/*
 * Masks sensitive values in text bound for logs. redactBody parses JSON object or array text and
 * walks it recursively, choosing a level per key by substring match; redactNamedValue masks a
 * single value by its name. Text that is not JSON, or fails to parse, comes back unchanged.
 */
package com.obtaren.qwnote.rpc

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/** 按字段名对日志里的敏感内容做脱敏。 */
object LiteRpcLogRedactor {
    /**
     * Matched as lowercase substrings of a key, so names like userPassword or x-cookie-id also
     * hit; their string values become a fixed ***.
     */
    private val fullRedactKeys =
        listOf(
            "password",
            "passwd",
            "secret",
            "credential",
            "signature",
            "cookie",
            "verificationcode",
            "smscode",
            "authcode",
            "phonenumber",
            // 告警签名按全掩码处理。
            "qwnote-alarm-sign",
        )

    /**
     * Checked only after the full list misses, so a key like tokenSecret gets FULL rather than
     * PARTIAL.
     */
    private val partialRedactKeys =
        listOf(
            "token",
            "authorization",
        )

    fun redactBody(body: Any?): String {
        val text = body?.toString().orEmpty()
        if (text.isEmpty()) {
            return text
        }

        // Only the first character decides the format; text with leading whitespace is not parsed.
        return when {
            text.startsWith("{") ->
                runCatching {
                    val json = JSONObject(text)
                    json.keys().asSequence().toList().forEach { key ->
                        val value = json.get(key)
                        // The result equals the key's own level, since at the top there is no
                        // outer level to inherit.
                        val level = levelForKey(key).takeIf { it.ordinal > 0 } ?: RedactionLevel.NONE
                        json.put(key, redactJsonValue(value, level))
                    }
                    json.toString()
                }.getOrElse { text }

            // A top-level array has no key, so its elements start at NONE and only nested object
            // keys can raise the level.
            text.startsWith("[") ->
                runCatching {
                    val array = JSONArray(text)
                    for (index in 0 until array.length()) {
                        array.put(index, redactJsonValue(array.get(index), RedactionLevel.NONE))
                    }
                    array.toString()
                }.getOrElse { text }

            else -> text
        }
    }

    /**
     * Only strings are masked; numbers, booleans and nulls keep their values even under a
     * sensitive key.
     */
    private fun redactJsonValue(
        value: Any?,
        level: RedactionLevel,
    ): Any? =
        when (value) {
            // 子结构沿用外层字段的脱敏级别，子字段只会提升、不会放宽。
            is JSONObject -> {
                value.keys().asSequence().toList().forEach { key ->
                    val childValue = value.get(key)
                    // For example, under a token key (PARTIAL), a child named password rises to
                    // FULL, while a child named id stays PARTIAL.
                    val childLevel = levelForKey(key).takeIf { it.ordinal > level.ordinal } ?: level
                    value.put(key, redactJsonValue(childValue, childLevel))
                }
                value
            }

            is JSONArray -> {
                for (index in 0 until value.length()) {
                    value.put(index, redactJsonValue(value.get(index), level))
                }
                value
            }

            is String -> maskValue(level, value)
            else -> value
        }

    private fun levelForKey(key: String): RedactionLevel {
        val normalized = key.lowercase(Locale.ROOT)
        return when {
            fullRedactKeys.any(normalized::contains) -> RedactionLevel.FULL
            partialRedactKeys.any(normalized::contains) -> RedactionLevel.PARTIAL
            else -> RedactionLevel.NONE
        }
    }

    /** 按字段名对单个值脱敏，空值返回空串。 */
    fun redactNamedValue(
        name: String,
        value: String?,
    ): String {
        if (value.isNullOrEmpty()) {
            return value.orEmpty()
        }
        return maskValue(levelForKey(name), value)
    }

    private fun maskValue(
        level: RedactionLevel,
        value: String,
    ): String {
        if (value.isEmpty()) {
            return value
        }
        return when (level) {
            RedactionLevel.FULL -> "***"
            RedactionLevel.PARTIAL ->
                if (value.length <= 8) {
                    "***"
                } else {
                    // For example, PARTIAL on abcdefghijkl (12 chars) gives abcd***ijkl. Values of
                    // 8 chars or fewer are fully hidden, so the kept ends never expose the whole
                    // value.
                    value.take(4) + "***" + value.takeLast(4)
                }
            RedactionLevel.NONE -> value
        }
    }

    private enum class RedactionLevel {
        NONE,
        PARTIAL,
        FULL,
    }
}
