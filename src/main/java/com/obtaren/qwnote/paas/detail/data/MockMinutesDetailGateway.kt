/*
 * Serves a minutes detail screen with canned data instead of a remote service, and every method
 * calls its callback synchronously before returning. Blank ids fail through onException with code
 * "-3". Detail lookups resolve a task uuid and, when a root directory was given, lay any stored
 * server record for that uuid over built-in defaults. The transcript, brief and translated brief
 * are fixed lists that share one timeline. Feedback written by submitFeedback is held in memory
 * and read back by queryFeedback on the same instance.
 */
package com.obtaren.qwnote.paas.detail.data

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.rpc.model.ListMinutesDetailPageTabResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.MeetingBriefResponse
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesDetailByMinuteIdReqModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesDetailByMinuteIdRspModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesDetailPageTabModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesDetailRequestV2
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesSentenceModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesSpeakerDisplayModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesTaskDetailModelV2
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesWordModel
import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel
import com.obtaren.qwnote.paas.detail.rpc.model.QueryMinutesFeedbackRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.QueryMinutesFeedbackResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.QueryPlayInfo
import com.obtaren.qwnote.paas.detail.rpc.model.SubmitMinutesFeedbackRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.SubmitMinutesFeedbackResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.SummaryResultVO
import com.obtaren.qwnote.paas.detail.rpc.model.TranslateMeetingBriefRequestModel
import com.obtaren.qwnote.paas.mock.MockMinutesServerCache
import com.obtaren.qwnote.paas.mock.MockMinutesServerRecord
import java.io.File
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class MockMinutesDetailGateway(
    rootDir: File? = null,
    private val audioUrl: String = "",
    private val nowProvider: () -> Long = System::currentTimeMillis
) : MinutesDetailGateway {
    /**
     * Null when no rootDir is passed, so every record lookup yields null and buildTaskDetail falls
     * back to its defaults.
     */
    private val serverCache = rootDir?.let(::MockMinutesServerCache)
    /**
     * Per-instance, in-memory store keyed by task uuid; it is empty at start, so queryFeedback
     * answers 3 until submitFeedback writes a value.
     */
    private val feedbackTypes = HashMap<String, Int>()

    override fun minutesDetailByMinuteId(
        request: MinutesDetailByMinuteIdReqModel,
        callback: QNCallback<MinutesDetailByMinuteIdRspModel>
    ) {
        val minuteId = request.minuteId.orEmpty()
        if (minuteId.isBlank()) {
            callback.onException(QNError("-3", "mock detail id is empty"))
            return
        }
        // Maps the short id to a task uuid: "M001" becomes DEFAULT_TASK_UUID, and any other id,
        // e.g. "abc", becomes "mock-task-abc".
        val taskUuid = if (minuteId == DEFAULT_SHORT_MINUTE_ID) DEFAULT_TASK_UUID else "mock-task-$minuteId"
        val resultModel =
            MinutesDetailByMinuteIdRspModel()
                .apply {
                    this.taskUuid = taskUuid
                    // The record is looked up by the derived task uuid, not by the minute id
                    // itself.
                    minutesTaskDetail = buildTaskDetail(taskUuid, serverCache?.findByTaskUuid(taskUuid))
                }
        callback.onSuccess(resultModel)
    }

    override fun minutesDetailV2(
        request: MinutesDetailRequestV2,
        callback: QNCallback<MinutesTaskDetailModelV2>
    ) {
        val uuid = request.uuid.orEmpty()
        if (uuid.isBlank()) {
            callback.onException(QNError("-3", "mock detail id is empty"))
            return
        }
        callback.onSuccess(buildTaskDetail(uuid, serverCache?.findByTaskUuid(uuid)))
    }

    override fun queryFeedback(
        request: QueryMinutesFeedbackRequestModel,
        callback: QNCallback<QueryMinutesFeedbackResponseModel>
    ) {
        val taskUuid = request.taskUuid.orEmpty()
        if (taskUuid.isBlank()) {
            callback.onException(QNError("-3", "mock detail id is empty"))
            return
        }
        // Returns whatever submitFeedback last stored for this uuid, or 3 when nothing was stored.
        callback.onSuccess(QueryMinutesFeedbackResponseModel().apply { feedbackType = feedbackTypes[taskUuid] ?: 3 })
    }

    override fun queryMeetingBrief(taskUuid: String, callback: QNCallback<MeetingBriefResponse>) {
        if (taskUuid.isBlank()) {
            callback.onException(QNError("-3", "mock detail id is empty"))
            return
        }
        // Keypoint begin times match the start times of paragraphs 1 to 4 in minutesParagraphList,
        // so brief entries line up with the transcript.
        callback.onSuccess(MeetingBriefResponse().apply { extractStatus = 2; keypoints = listOf(buildSummary(0, "项目背景与详情页目标"), buildSummary(7_000, "音频播放和原文联动方案"), buildSummary(14_000, "双 ID 与数据加载策略"), buildSummary(21_000, "纪要承载与后续交付")) })
    }

    override fun queryPlayInfo(uuid: String, callback: QNCallback<QueryPlayInfo>) {
        // Fails when either the uuid or the constructor's audioUrl is blank, so a gateway built
        // without audioUrl never returns play info.
        if (uuid.isBlank() || audioUrl.isBlank()) {
            callback.onException(QNError("-3", "mock detail id is empty"))
            return
        }
        callback.onSuccess(QueryPlayInfo().apply { statusCode = 200; pcAudioUrl = audioUrl })
    }

    override fun submitFeedback(
        request: SubmitMinutesFeedbackRequestModel,
        callback: QNCallback<SubmitMinutesFeedbackResponseModel>
    ) {
        val taskUuid = request.taskUuid.orEmpty()
        if (taskUuid.isBlank()) {
            callback.onException(QNError("-3", "mock detail id is empty"))
            return
        }
        // Overwrites any earlier value for the same uuid; a null feedbackType is stored as 3.
        feedbackTypes[taskUuid] = request.feedbackType ?: 3
        callback.onSuccess(SubmitMinutesFeedbackResponseModel())
    }

    override fun translateMeetingBrief(
        request: TranslateMeetingBriefRequestModel,
        callback: QNCallback<MeetingBriefResponse>
    ) {
        if (request.uuid.isNullOrBlank()) {
            callback.onException(QNError("-3", "mock detail id is empty"))
            return
        }
        // Same begin times as queryMeetingBrief, with English topics, so translated keypoints map
        // to the same paragraphs.
        callback.onSuccess(MeetingBriefResponse().apply { extractStatus = 2; keypoints = listOf(buildSummary(0, "[译] Project background and detail goals"), buildSummary(7_000, "[译] Audio playback and transcript linkage"), buildSummary(14_000, "[译] Dual ID and data loading strategy"), buildSummary(21_000, "[译] Summary delivery and follow-up")) })
    }

    override fun minutesParagraphList(
        request: MinutesParagraphRequestModel,
        callback: QNCallback<MinutesParagraphResponseModel>
    ) {
        if (request.taskUuid.isNullOrBlank()) {
            callback.onException(QNError("-3", "mock detail id is empty"))
            return
        }

        val paragraphs = listOf(
            buildParagraph(1L, 0L, "张晨", listOf("大家", "上午好，", "今天", "我们", "讨论", "听记详情页。")),
            buildParagraph(2L, 7_000L, "李宁", listOf("第一版", "先完成", "音频播放", "和", "原文联动。")),
            buildParagraph(3L, 14_000L, "张晨", listOf("详情入口", "同时支持", "任务编号", "和", "短链接编号。")),
            buildParagraph(4L, 21_000L, "王琪", listOf("纪要区域", "继续使用", "网页承载，", "原文", "保持原生。")),
            buildParagraph(5L, 28_000L, "李宁", listOf("媒体地址", "优先使用", "云端，", "为空时", "再查询本地文件。")),
            buildParagraph(6L, 36_000L, "张晨", listOf("最后", "补齐", "加载状态", "错误重试", "和事件刷新。"))
        )

        // Continue after the anchor paragraph if it is found, else from the first paragraph at or after startTime.
        val startIndex = request.uuid?.let { anchor ->
            paragraphs.indexOfFirst { it.uuid == anchor.toLong() }.takeIf { it >= 0 }?.plus(1)
        } ?: paragraphs.indexOfFirst { (it.startTime ?: 0L) >= (request.startTime ?: 0L) }.takeIf { it >= 0 }
            ?: paragraphs.size
        // A missing pageSize becomes 100, and zero or negative values become 1, so every page
        // holds at least one paragraph unless the start is past the end. Example: uuid "2" with
        // pageSize 3 gives startIndex 2 and endIndex 5, so paragraphs 3 to 5 are returned with
        // hasNext true.
        val pageSize = (request.pageSize ?: 100).coerceAtLeast(1)
        // Clamped to the list size, so startIndex equal to the size yields an empty page with
        // hasNext false. Example: startTime 50_000 matches no paragraph.
        val endIndex = (startIndex + pageSize).coerceAtMost(paragraphs.size)
        val hasNext = endIndex < paragraphs.size

        callback.onSuccess(
            MinutesParagraphResponseModel().apply {
                // Returns a view of the fixed list for the requested window, e.g. startTime 10_000
                // with no uuid starts at index 2, the paragraph at 14_000.
                itemList = paragraphs.subList(startIndex, endIndex)
                this.hasNext = hasNext
            }
        )
    }

    /**
     * Builds the detail object shared by both detail calls. Record fields take precedence, and a
     * missing record gives a fixed title, a start time one hour before nowProvider(), and
     * MOCK_DURATION_MS.
     */
    private fun buildTaskDetail(uuid: String, record: MockMinutesServerRecord?): MinutesTaskDetailModelV2 {
        val durationMs = record?.durationMs ?: MOCK_DURATION_MS
        return MinutesTaskDetailModelV2().apply {
            data = PortalTaskModel().apply {
                taskId = record?.taskId
                this.uuid = uuid
                title = record?.title ?: "A1 产品讨论会"
                startTime = record?.createdAtMs ?: (nowProvider() - 3_600_000L)
                duration = durationMs
                // Size comes only from the record, so it stays null without one.
                size = record?.sizeBytes
                businessType = 2
                status = 14
                mediaType = "audio"
                sceneType = 0
                playInfo = QueryPlayInfo().apply {
                    // A non-blank serverLocalUrl from the record wins, and otherwise the
                    // constructor's audioUrl is used, which may be blank.
                    mobileAudioUrl = record?.serverLocalUrl?.takeIf(String::isNotBlank) ?: audioUrl
                    duration = durationMs
                    size = record?.sizeBytes
                }
            }
            tabList = ListMinutesDetailPageTabResponseModel().apply {
                tabInfoList = listOf(
                    MinutesDetailPageTabModel().apply {
                        tabId = TAB_CONTENT
                        tabName = "原文"
                    },
                    MinutesDetailPageTabModel().apply {
                        tabId = TAB_SUMMARY
                        tabName = "纪要"
                        // The summary tab's HTML is inlined as a data URL, so its page loads
                        // without a network request.
                        tabUrl = buildDataUrl(
                            "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"/></head>\n" +
                                "<body style=\"font-family:sans-serif;padding:20px;color:#222\">\n" +
                                "<h2>会议纪要</h2><h3>结论</h3>\n" +
                                "<ul><li>详情页采用 Native 主框架。</li><li>原文和音频使用统一时间轴。</li><li>纪要由 H5 承载。</li></ul>\n" +
                                "<h3>待办</h3><p>完成详情刷新和异常状态对接。</p>\n" +
                                "</body></html>"
                        )
                    }
                )
                // The transcript tab opens first.
                defaultSelectTabId = TAB_CONTENT
            }
        }
    }

    companion object {
        const val DEFAULT_TASK_UUID = "mock-task-001"
        const val DEFAULT_SHORT_MINUTE_ID = "M001"
        const val TAB_CONTENT = "content"
        const val TAB_SUMMARY = "summary"
        const val MOCK_DURATION_MS = 45_000L
        /**
         * beginTime is in milliseconds on the same timeline as paragraph start times.
         */
        private fun buildSummary(beginTime: Int, topic: String) = SummaryResultVO().apply { this.topic = topic; this.beginTime = beginTime }

        private fun buildParagraph(
            index: Long,
            startTime: Long,
            speaker: String,
            words: List<String>
        ): MinutesParagraphModel {
            // Word timings drive the paragraph's end time, so they are built before the paragraph.
            val minutesWords = buildWordList(index, startTime, words)
            return MinutesParagraphModel().apply paragraphModel@{
                uuid = index
                this.startTime = startTime
                // The end time is the last word's end, e.g. paragraph 2 at 7_000 with five words
                // ends at 11_500. A paragraph with no words ends at its start.
                endTime = minutesWords.lastOrNull()?.endTime ?: startTime
                // Words are joined with no separator, and each word carries its own trailing
                // punctuation.
                val text = minutesWords.joinToString(separator = "", transform = { it.word.orEmpty() })
                paragraph = text
                speakerDisplayModel = MinutesSpeakerDisplayModel().apply { nickName = speaker }
                // Each paragraph holds exactly one sentence spanning the whole paragraph and
                // sharing its word list.
                content = listOf(
                    MinutesSentenceModel().apply {
                        sentence = text
                        // The label is needed because a bare startTime here would resolve to the
                        // sentence's own property rather than the paragraph's.
                        this.startTime = this@paragraphModel.startTime
                        endTime = this@paragraphModel.endTime
                        this.words = minutesWords
                    }
                )
            }
        }

        // Each word lasts 900 ms, laid out back to back from the paragraph start.
        private fun buildWordList(index: Long, startTime: Long, words: List<String>): List<MinutesWordModel> {
            var currentTime = startTime
            return words.mapIndexed { wordIndex, value ->
                MinutesWordModel().apply {
                    // Ids look like "2-word-0" and are unique only within this fixed data set,
                    // since the paragraph index is part of the id.
                    wordId = "$index-word-$wordIndex"
                    word = value
                    this.startTime = currentTime
                    // Advancing currentTime between the start and end assignments makes each word
                    // start where the previous one ended.
                    currentTime += 900L
                    endTime = currentTime
                }
            }
        }

        // URLEncoder encodes spaces as '+', which data URLs do not decode; use %20 instead.
        private fun buildDataUrl(value: String): String = "data:text/html;charset=utf-8," + URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20")
    }
}
