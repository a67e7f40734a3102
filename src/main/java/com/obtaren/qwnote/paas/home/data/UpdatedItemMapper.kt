/*
 * Rewrites a cached list payload by replacing every itemList element whose "uuid" matches with the
 * parsed itemJson, and returns the re-serialized root. It returns null when the payload has no
 * itemList, nothing matched, or parsing fails.
 */
package com.obtaren.qwnote.paas.home.data

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException

internal class UpdatedItemMapper(
    private val uuid: String,
    private val itemJson: String
) : (String) -> String? {
    override fun invoke(payload: String): String? {
        return try {
            val root = JSON.parseObject(payload) ?: return null
            val items = root.getJSONArray("itemList") ?: return null
            var replaced = false
            for (index in 0 until items.size) {
                if (items.getJSONObject(index)?.getString("uuid") == uuid) {
                    items[index] = JSON.parseObject(itemJson)
                    replaced = true
                }
            }
            if (replaced) JSON.toJSONString(root) else null
        } catch (e: JSONException) {
            null
        }
    }
}
