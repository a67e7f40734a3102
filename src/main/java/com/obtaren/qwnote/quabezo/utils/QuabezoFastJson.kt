/*
 * Parses JSON text into a given class with fastjson, turning empty input and parse errors into
 * null.
 */
package com.obtaren.qwnote.quabezo.utils

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

object QuabezoFastJson {

    /**
     * 解析 JSON 为对象；[json] 为空或 fastjson 解析失败时返回 null。
     * 解析失败以 trace.i 记录。
     */
    fun <T> parseObjectOrNull(json: String?, clazz: Class<T>): T? {
        // Null or empty input skips parsing, but whitespace-only text still goes to fastjson.
        if (json == null || json.isEmpty()) return null
        return try {
            JSON.parseObject(json, clazz)
        } catch (e: JSONException) {
            QuabezoTraceUtils.i("QuabezoFastJson", "[parseObjectOrNull] ${clazz.simpleName} failed: ${e.message}")
            null
        }
    }
}
