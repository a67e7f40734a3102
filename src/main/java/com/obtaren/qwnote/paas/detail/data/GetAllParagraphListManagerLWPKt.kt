/*
 * Groups paragraphs by speaker and keeps input order both for the groups and for the paragraphs
 * inside each group. Each group records its paragraph ids, the start time of its first valid
 * paragraph, and the first usable nickname.
 */
package com.obtaren.qwnote.paas.detail.data

import com.obtaren.qwnote.paas.detail.model.MinutesSpeakerGroup
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphModel
import com.obtaren.qwnote.paas.detail.rpc.model.ParagraphID

/**
 * 整文段落按说话人聚合为 [MinutesSpeakerGroup] 分组（按 speakerUniqueId 分组，保持首次出现顺序；组内 paragraphIds 保持段落原顺序）
 *
 * - 无 speakerUniqueId（空或空白）的段落不入组
 * - 缺 uuid/startTime 的段落不计入 paragraphIds；组内段落全被跳过 -> 丢弃该组
 * - nickName 取组内首个非空昵称：优先 speakerDisplayModel.nickName，其次段落自身 nickName
 */
internal fun toSpeakerGroups(paragraphs: List<MinutesParagraphModel>): List<MinutesSpeakerGroup> {
    val groupMap = LinkedHashMap<String, ArrayList<MinutesParagraphModel>>() // LinkedHashMap 保留分组首次出现顺序
    paragraphs.forEach { paragraphModel ->
        val speakerUniqueId = paragraphModel.speakerDisplayModel?.uniqueId.orEmpty().trim()
        if (speakerUniqueId.isEmpty()) return@forEach // 无 uniqueId 的段落不入组
        groupMap.getOrPut(speakerUniqueId) { ArrayList() }.add(paragraphModel)
    }
    // mapNotNull drops any group whose lambda returns null. That happens when no paragraph in the
    // group has both a uuid and a startTime.
    return groupMap.mapNotNull { (speakerUniqueId, speakerParagraphs) ->
        val paragraphIds = speakerParagraphs.mapNotNull { speakerParagraph ->
            val paragraphUuid = speakerParagraph.uuid
            val paragraphStartTime = speakerParagraph.startTime
            if (paragraphUuid == null || paragraphStartTime == null) null
            else ParagraphID().also { speakerParagraphId ->
                speakerParagraphId.paragraphId = paragraphUuid
                speakerParagraphId.startTime = paragraphStartTime
            }
        }
        // The group start time comes from its first paragraph that has both fields. For example,
        // paragraphs with startTime null and then 1200 give 1200.
        paragraphIds.firstOrNull()?.startTime?.let { firstParagraphStartTime -> // 组内无有效段落则丢弃该组，避免 paragraphIds 为空的分组
            MinutesSpeakerGroup(
                speakerUniqueId,
                speakerParagraphs.firstNotNullOfOrNull { groupParagraph -> // 组内任一有效昵称兜底，首个段落昵称缺失不致 nickName 为空
                    groupParagraph.speakerDisplayModel?.nickName.orEmpty().trim().ifEmpty { groupParagraph.nickName.orEmpty().trim() }.ifEmpty { null }
                }.orEmpty(),
                paragraphIds,
                firstParagraphStartTime,
            )
        }
    }
}
