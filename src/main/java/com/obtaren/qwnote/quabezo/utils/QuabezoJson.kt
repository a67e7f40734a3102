/*
 * Copies a JSONObject's top-level entries into a String map that keeps key order.
 */
package com.obtaren.qwnote.quabezo.utils

import org.json.JSONObject

object QuabezoJson {

    /** 将 [JSONObject] 浅拷贝为 String→String。 */
    fun toStringMap(body: JSONObject): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        val keys = body.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = body.opt(key)
            // Nested objects and arrays become their JSON text through toString.
            map[key] = value?.toString() ?: ""
        }
        return map
    }
}
