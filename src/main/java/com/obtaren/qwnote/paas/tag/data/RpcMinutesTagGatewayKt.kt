/*
 * Converts between tag models and the maps and JSON exchanged with the tag RPC services. The
 * update request nests the add payload under tagInfoModel, which is the same object the detail
 * parser reads back. The parsers skip or null out entries that lack required text rather than
 * throw.
 */
@file:JvmName("RpcMinutesTagGatewayKt")

package com.obtaren.qwnote.paas.tag.data

import com.obtaren.qwnote.paas.tag.MinutesTag
import com.obtaren.qwnote.paas.tag.MinutesTagDetail
import com.obtaren.qwnote.paas.tag.MinutesTagDraft
import com.obtaren.qwnote.paas.tag.MinutesTagPage
import org.json.JSONObject

fun addTagPayload(draft: MinutesTagDraft): Map<String, Any?> {
    return linkedMapOf(
        // DTO 字段:displayName 标签名称。
        "displayName" to draft.displayName,
        // DTO 字段:autoMatch 是否自动匹配。
        "autoMatch" to draft.autoMatch,
        // DTO 字段:description 标签描述。
        "description" to draft.description
    )
}

fun tagIdPayload(tagId: String): Map<String, Any?> {
    return linkedMapOf(
        // DTO 字段:tagId 标签 ID。
        "tagId" to tagId
    )
}

/**
 * Reuses the add payload, so an update always sends every editable field, not only the changed
 * ones.
 */
fun updateTagPayload(tagId: String, draft: MinutesTagDraft): Map<String, Any?> {
    return linkedMapOf(
        // DTO 字段:tagId 标签 ID。
        "tagId" to tagId,
        // DTO 字段:tagInfoModel 标签详情模型。
        "tagInfoModel" to addTagPayload(draft)
    )
}

fun JSONObject.toMinutesTagDetail(tagId: String): MinutesTagDetail? {
    val tagInfo = optJSONObject("tagInfoModel") ?: return null
    // JSON 字段:displayName 标签名称。
    val displayName = tagInfo.optString("displayName").trim()
    // A whitespace-only name is empty after trim, so a reply with displayName "  " yields null
    // rather than a nameless tag.
    if (displayName.isEmpty()) return null
    return MinutesTagDetail(
        // Model 字段:id 标签 ID。
        id = tagId,
        // Model 字段:displayName 标签名称。
        displayName = displayName,
        // Model 字段:autoMatch 是否自动匹配。
        autoMatch = tagInfo.optBoolean("autoMatch"),
        // Model 字段:description 标签描述。
        description = tagInfo.optString("description")
    )
}

fun JSONObject.toMinutesTagPage(): MinutesTagPage {
    val tags = mutableListOf<MinutesTag>()
    val tabList = optJSONArray("tabList")
    // A missing tabList leaves the tag list empty rather than failing, which is why this function
    // never returns null.
    if (tabList != null) {
        for (index in 0 until tabList.length()) {
            val tab = tabList.optJSONObject(index) ?: continue
            // JSON 字段:tabType Tab 类型，仅处理 1 和 2。
            val tabType = tab.optInt("tabType", -1)
            // Example: tabs of type 1, 3 and 2 keep the first and last; type 1 becomes selected
            // and not public, type 2 public and not selected, and a missing tabType reads as -1
            // and is skipped.
            if (tabType != 1 && tabType != 2) continue
            // JSON 字段:tabId Tab ID。
            val tabId = tab.optString("tabId").trim()
            // JSON 字段:tabName Tab 名称。
            val tabName = tab.optString("tabName").trim()
            if (tabId.isEmpty() || tabName.isEmpty()) continue
            tags += MinutesTag(
                // Model 字段:id Tab ID。
                id = tabId,
                // Model 字段:displayName Tab 名称。
                displayName = tabName,
                // Model 字段:recommended 在 tabType 为 2 时为 true。
                recommended = tabType == 2,
                // Model 字段:editable 在 tabType 为 1 时为 true。
                editable = tabType == 1
            )
        }
    }
    // maxUserTagCount falls back to 20 when absent, and a negative value such as -5 is raised to
    // 0.
    return MinutesTagPage(
        // Model 字段:tags 标签列表。
        tags = tags.toList(),
        // Model 字段:maxUserTagCount 最大用户标签数量，不小于 0。
        maxUserTagCount = optInt("maxUserTagCount", 20).coerceAtLeast(0)
    )
}
