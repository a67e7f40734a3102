/*
 * Fetches every paragraph of one minutes task by paging forward through the gateway, then passes
 * the whole list to toSpeakerGroups. loadSpeakerGroups checks the identity fields and starts the
 * first page. loadParagraphPage calls itself from inside the gateway callback, appending each page
 * to one shared list until hasNext is not true. A reload code restarts from an empty list only
 * once, whether it arrives as a response status or as a callback error, because the restart clears
 * allowRestart and a second reload code is then reported. Every path ends in one callback call or
 * in a further page request.
 */
package com.obtaren.qwnote.paas.detail.data

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.model.MinutesSpeakerGroup
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphResponseModel

/**
 * 负责拉取整文段落并聚合为说话人分组的后台类
 *
 * 分页协议：
 * - taskId + creator + taskUuid 定位整文；缺失则上报 [INVALID_ARGUMENT_CODE]
 * - 自动拉取整篇到 hasNext=false，每页 [PAGE_SIZE] 条
 * - 游标：上一批末段落的 uuid + startTime(+1) 作为下一批请求的 uuid + startTime
 * - 返回 [RELOAD_ERROR_CODE] 时从头重新拉取一次
 *
 * 聚合语义：
 * - 按 speakerUniqueId 分组，组顺序按该说话人首次出现段落顺序
 * - 每个说话人对应一个 [MinutesSpeakerGroup]，paragraphIds 收集其全部段落
 */
internal class GetAllParagraphListManagerLWP(
    private val gateway: MinutesDetailGateway,
) {

    /** 拉取整文段落并聚合为说话人分组，回调返回 [MinutesSpeakerGroup] 列表（speakerUniqueId 分组）或错误 */
    fun loadSpeakerGroups(
        taskId: Long?,
        creator: String,
        taskUuid: String,
        callback: QNCallback<List<MinutesSpeakerGroup>>,
    ) {
        // 分页拉取整文段落依赖 taskId + creator + taskUuid 三参数
        if (taskId == null || taskId <= 0L || creator.isBlank() || taskUuid.isBlank()) {
            // A null, zero or negative taskId, or a blank creator or taskUuid, fails here before
            // any request is sent.
            callback.onException(QNError(INVALID_ARGUMENT_CODE, "speaker list identity is incomplete"))
            return
        }
        // The first page has no uuid cursor, a start time of 0 and a fresh accumulator, and one
        // restart is still allowed.
        loadParagraphPage(taskId, creator, taskUuid, null, 0L, ArrayList(), true, callback)
    }

    /** 递归分页拉取整文段落（游标化向前翻页），累积全部段落后聚合。allowRestart 控制是否允许一次从头重拉（10100） */
    fun loadParagraphPage(
        taskId: Long,
        creator: String,
        taskUuid: String,
        previousUuid: Long?,
        previousStartTime: Long,
        accumulatedParagraphs: ArrayList<MinutesParagraphModel>,
        allowRestart: Boolean,
        callback: QNCallback<List<MinutesSpeakerGroup>>,
    ) {
        val requestModel = MinutesParagraphRequestModel()
        requestModel.taskId = taskId
        requestModel.creator = creator
        requestModel.taskUuid = taskUuid
        requestModel.uuid = previousUuid
        requestModel.startTime = previousStartTime  // 游标: 上一批末段落 startTime+1
        requestModel.direction = PARAGRAPH_DIRECTION_FORWARD
        requestModel.pageSize = PAGE_SIZE
        gateway.minutesParagraphList(requestModel, object : QNCallback<MinutesParagraphResponseModel> {
            override fun onSuccess(value: MinutesParagraphResponseModel) {
                val statusCode = value.statusCode
                // A null statusCode counts as success, so only a code that is present and not 200
                // is treated as a failure.
                if (statusCode != null && statusCode != RPC_STATUS_CODE_SUCCESS) {
                    // The numeric status is compared as text with the string reload code. A status
                    // of 10100 therefore restarts from the first page with a new list and drops
                    // everything accumulated so far.
                    if (statusCode.toString() == RELOAD_ERROR_CODE && allowRestart) {
                        loadParagraphPage(taskId, creator, taskUuid, null, 0L, ArrayList(), false, callback)
                        return
                    }
                    callback.onException(
                        QNError(
                            statusCode.toString(),
                            value.message.orEmpty().ifBlank { "minutesParagraphList failed" },
                        )
                    )
                    return
                }
                val paragraphModels = value.itemList.orEmpty()
                // The same list instance is handed to every later page, so paragraphs build up in
                // request order.
                accumulatedParagraphs.addAll(paragraphModels)
                // A null hasNext ends paging just as false does.
                if (value.hasNext != true) {
                    // 分页已到边界，聚合整篇段落为说话人分组
                    callback.onSuccess(toSpeakerGroups(accumulatedParagraphs))
                    return
                }
                val lastParagraph = paragraphModels.lastOrNull()
                val nextUuid = lastParagraph?.uuid
                val nextStartTime = lastParagraph?.startTime?.plus(1) // 下一批 startTime = 上一批末段落 startTime + 1
                // This check stops endless paging on a cursor that does not advance. For example,
                // a previous start time of 500 and a last paragraph at 499 give 500, which is not
                // greater than 500, so an error is reported. An empty page that still claims
                // hasNext also fails here, because it has no last paragraph.
                if (nextUuid == null || nextStartTime == null || nextUuid == previousUuid || nextStartTime <= previousStartTime) {
                    callback.onException(
                        QNError(PROTOCOL_ERROR_CODE, "speaker paragraph page hasNext without advancing cursor")
                    )
                    return
                }
                loadParagraphPage(taskId, creator, taskUuid, nextUuid, nextStartTime, accumulatedParagraphs, allowRestart, callback)
            }

            override fun onException(error: QNError) {
                // A gateway error carrying the reload code gets the same single restart as a
                // reload status code.
                if (error.code == RELOAD_ERROR_CODE && allowRestart) {
                    loadParagraphPage(taskId, creator, taskUuid, null, 0L, ArrayList(), false, callback)
                    return
                }
                callback.onException(error)
            }
        })
    }

    /**
     * Error codes are strings so they can be compared directly with QNError.code. The success
     * status is an Int because it is compared with the numeric statusCode.
     */
    private companion object {
        /** minutesParagraphList 正向分页方向 */
        const val PARAGRAPH_DIRECTION_FORWARD: Int = 0

        /** 每页拉取的段落数 */
        const val PAGE_SIZE: Int = 200

        /** RPC 响应 statusCode 为 200 表示成功 */
        const val RPC_STATUS_CODE_SUCCESS: Int = 200

        /** 触发一次从头重新拉取的错误码 */
        const val RELOAD_ERROR_CODE = "10100"

        /** 识别字段不完整的本地参数错误 */
        const val INVALID_ARGUMENT_CODE = "-3"

        /** RPC 声明 hasNext=true 但游标无法推进，拒绝空转 */
        const val PROTOCOL_ERROR_CODE = "-4"
    }
}
