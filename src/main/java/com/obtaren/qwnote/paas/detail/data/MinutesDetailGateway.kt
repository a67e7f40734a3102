/*
 * Turns RPC response models into minutes domain models and reports the outcome through QNCallback.
 * Each deliver or complete helper validates its input. It then either calls onSuccess with a built
 * model or calls reportError with code "-4" and returns at once. The paging helpers take their
 * cursors from the last item of the page and pass them on only when hasNext is true. The extension
 * helpers convert feedback values to and from protocol ints. They also drop speaker previews or
 * keypoints that lack usable data.
 */
package com.obtaren.qwnote.paas.detail.data

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.model.MINUTES_DETAIL_TAB_NOTES
import com.obtaren.qwnote.paas.detail.model.MinutesChapter
import com.obtaren.qwnote.paas.detail.model.MinutesDetail
import com.obtaren.qwnote.paas.detail.model.MinutesDetailEntry
import com.obtaren.qwnote.paas.detail.model.MinutesDetailNote
import com.obtaren.qwnote.paas.detail.model.MinutesFeedbackState
import com.obtaren.qwnote.paas.detail.model.MinutesFeedbackSubmission
import com.obtaren.qwnote.paas.detail.model.MinutesFeedbackTag
import com.obtaren.qwnote.paas.detail.model.MinutesFeedbackTarget
import com.obtaren.qwnote.paas.detail.model.MinutesParagraph
import com.obtaren.qwnote.paas.detail.model.MinutesSpeakerAudioPreview
import com.obtaren.qwnote.paas.detail.model.MinutesSpeakerGroup
import com.obtaren.qwnote.paas.detail.model.MinutesTranscriptFeedback
import com.obtaren.qwnote.paas.detail.model.MinutesTranscriptPage
import com.obtaren.qwnote.paas.detail.model.MinutesTranslateLanguage
import com.obtaren.qwnote.paas.detail.model.MinutesTranslateLanguages
import com.obtaren.qwnote.paas.detail.model.MinutesTranslatePage
import com.obtaren.qwnote.paas.detail.model.hasTab
import com.obtaren.qwnote.paas.detail.rpc.model.CollectMinutesReqModel
import com.obtaren.qwnote.paas.detail.rpc.model.DeleteMinutesTaskRequest
import com.obtaren.qwnote.paas.detail.rpc.model.GetMarkedSpeakerListRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.GetMarkedSpeakerListResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.GetMinutesIncognitoSettingRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.GetMinutesIncognitoSettingResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.MeetingBriefResponse
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesBatchUpdateParagraphNickNameRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesBatchUpdateParagraphNickNameResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesDetailByMinuteIdReqModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesDetailByMinuteIdRspModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesDetailPageTabModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesDetailRequestV2
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesExportLocalRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesExportLocalResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesFeedbackTagModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesLanguageRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesLanguageResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphTranslateRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesTaskDetailModelV2
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesUpdateParagraphRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesUpdateParagraphResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.ParagraphID
import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel
import com.obtaren.qwnote.paas.detail.rpc.model.QueryDownloadUrlRequest
import com.obtaren.qwnote.paas.detail.rpc.model.QueryDownloadUrlResponse
import com.obtaren.qwnote.paas.detail.rpc.model.QueryMinutesFeedbackRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.QueryMinutesFeedbackResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.QueryPlayInfo
import com.obtaren.qwnote.paas.detail.rpc.model.QuerySpeakerAudioPreviewRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.SpeakerAudioPreviewModel
import com.obtaren.qwnote.paas.detail.rpc.model.SpeakerAudioPreviewResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.SubmitMinutesFeedbackRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.SubmitMinutesFeedbackResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.TranslateMeetingBriefRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.UpdateDetailTranslateLanguageRequestModel
import com.obtaren.qwnote.paas.home.model.isMinutesTranscriptionCompleted
import com.obtaren.qwnote.paas.record.idl.MoziQueryNoteListReqModel
import com.obtaren.qwnote.paas.record.idl.MoziQueryNoteListRspModel

import java.io.UnsupportedEncodingException

/**
 * uuid is preferred over fallbackUuid, which is used only when uuid is blank. A non-blank context
 * is checked first and rejects the response even when data is present.
 */
private fun completeDetail(
    taskDetail: MinutesTaskDetailModelV2,
    uuid: String,
    fallbackUuid: String,
    callback: QNCallback<MinutesDetail>,
) {
    if (!taskDetail.context.isNullOrBlank()) {
        return reportError(callback, "-4", "detail response contains unsupported authorization context")
    }

    val data = taskDetail.data ?: return reportError(callback, "-4", "detail response data is empty")
    val taskUuid = uuid.ifBlank { fallbackUuid }
    if (taskUuid.isBlank()) {
        return reportError(callback, "-4", "detail response taskUuid is empty")
    }
    val tabs = taskDetail.tabList?.tabInfoList.orEmpty()
    // This writes into the response's data object in place, so the caller's PortalTaskModel ends
    // up carrying the resolved uuid.
    if (data.uuid.isNullOrBlank() && taskUuid.isNotBlank()) {
        data.uuid = taskUuid
    }
    callback.onSuccess(MinutesDetail(data, tabs))
}

private fun deliverDetail(model: MinutesDetailByMinuteIdRspModel, callback: QNCallback<MinutesDetail>) {
    val taskDetail = model.minutesTaskDetail
        ?: return reportError(callback, "-4", "minutesTaskDetail is empty")
    // If taskUuid is null and data.uuid is "t1", the task uuid becomes "t1". If both are missing,
    // completeDetail reports "-4".
    completeDetail(taskDetail, model.taskUuid ?: "", taskDetail.data?.uuid ?: "", callback)
}

private fun deliverTranscriptPage(model: MinutesParagraphResponseModel, callback: QNCallback<MinutesTranscriptPage>) {
    val paragraphs = model.itemList.orEmpty().map { MinutesParagraph.from(it) }
    val hasNext = model.hasNext == true
    // The cursor is the last paragraph's origin uuid. An empty page gives a null cursor, which is
    // an error only when hasNext is true.
    val nextCursor = paragraphs.lastOrNull()?.originModel?.uuid
    if (hasNext && nextCursor == null) {
        return reportError(callback, "-4", "transcript page hasNext without next cursor")
    }
    // On the final page the cursor is passed as null even when one could be derived.
    callback.onSuccess(MinutesTranscriptPage(paragraphs, nextCursor?.takeIf { hasNext }, hasNext))
}

private fun deliverTranslatePage(model: MinutesParagraphResponseModel, callback: QNCallback<MinutesTranslatePage>) {
    val items = model.itemList.orEmpty()
    // If translationFrom drops any item, the sizes differ and the whole page is rejected rather
    // than delivered in part.
    val translations = items.mapNotNull { MinutesParagraph.translationFrom(it) }
    val hasNext = model.hasNext == true
    // Both cursors come from the last raw item. For example, a last startTime of 12000 gives a
    // next start time of 12001.
    val lastUuid = items.lastOrNull()?.uuid
    // The next page starts right after the last paragraph's start time.
    val nextStartTime = items.lastOrNull()?.startTime?.plus(1L)
    if (translations.size != items.size) {
        return reportError(callback, "-4", "translate page contains paragraph without startTime")
    }
    // Paging on needs both cursors, so a page with hasNext whose last item lacks either one fails.
    if (hasNext && (lastUuid == null || nextStartTime == null)) {
        return reportError(callback, "-4", "translate page hasNext without complete paging cursor")
    }
    callback.onSuccess(
        MinutesTranslatePage(
            translations,
            lastUuid?.takeIf { hasNext },
            nextStartTime?.takeIf { hasNext },
            hasNext
        )
    )
}

private fun notImplementedMessage(name: String): String = "$name is not implemented"

/**
 * Fills a blank uuid the same way completeDetail does, by mutating the receiver, but it never
 * fails.
 */
private fun PortalTaskModel.toDetail(taskUuid: String, tabs: List<MinutesDetailPageTabModel>): MinutesDetail {
    if (uuid.isNullOrBlank() && taskUuid.isNotBlank()) {
        uuid = taskUuid
    }
    return MinutesDetail(this, tabs)
}

private fun SpeakerAudioPreviewModel?.toDomainModel(): MinutesSpeakerAudioPreview? {
    if (this == null) return null
    // A preview is kept only when the trimmed url is non-empty, start is not negative and end is
    // strictly after start. For example, start 5000 with end 5000 yields null.
    val previewUrl = url.orEmpty().trim()
    val start = startTime ?: return null
    val end = endTime ?: return null
    if (previewUrl.isEmpty() || start < 0L || end <= start) return null
    return MinutesSpeakerAudioPreview(previewUrl, start, end)
}

/**
 * Ids have the form prefix:start:index, so "m1" with beginTime 3000 at index 2 gives "m1:3000:2".
 * The index counts every keypoint, including skipped ones, which keeps ids distinct when start
 * times repeat.
 */
private fun MeetingBriefResponse.toMinutesChapters(idPrefix: String): List<MinutesChapter> =
    keypoints.orEmpty().mapIndexedNotNull { index, keypoint ->
        // Falls back to the keypoint's value when it has no topic.
        val title = keypoint.topic.orEmpty().trim().ifBlank { keypoint.value.orEmpty().trim() }
        if (title.isBlank()) {
            null
        } else {
            // A missing beginTime becomes 0, and negative values are clamped to 0.
            val startTime = keypoint.beginTime?.toLong()?.coerceAtLeast(0L) ?: 0L
            MinutesChapter("$idPrefix:$startTime:$index", title, startTime)
        }
    }

private fun MinutesTranscriptFeedback.toProtocolFeedbackType(): Int = when (this) {
    MinutesTranscriptFeedback.LIKE -> 1
    MinutesTranscriptFeedback.DISLIKE -> 2
    MinutesTranscriptFeedback.NONE -> 3
}

/**
 * Any value other than 1 or 2, including 3 and null, maps to NONE, so NONE survives the round trip
 * through 3.
 */
private fun Int?.toTranscriptFeedback(): MinutesTranscriptFeedback = when (this) {
    1 -> MinutesTranscriptFeedback.LIKE
    2 -> MinutesTranscriptFeedback.DISLIKE
    else -> MinutesTranscriptFeedback.NONE
}

/**
 * Returns Unit, so callers can write return reportError(...) to report and stop in one step.
 */
private fun <T> reportError(callback: QNCallback<T>, code: String, reason: String) {
    callback.onException(QNError(code, reason))
}

/*
 * Wraps a set of low-level request methods in input-checked, callback-based operations for a
 * minutes task: detail, notes, transcript and translation pages, chapters, speakers, feedback,
 * collection, deletion and export. Each public operation checks its arguments first and, on blank
 * or empty input, reports code "-3" through reportError without sending any request. Otherwise it
 * fills a request model, calls the matching low-level method, and maps the raw response into a
 * model object before passing it to the caller's callback. Responses that arrive but cannot be
 * used are reported as "-4". Low-level failures are forwarded unchanged to the caller's callback.
 */
/**
 * Only minutesDetailV2, minutesDetailByMinuteId and minutesParagraphList have no body, so an
 * implementer must supply at least these three. Every other method is built from them and from the
 * overridable low-level methods lower down.
 */
internal interface MinutesDetailGateway {
    /**
     * The annotation marks the possible exception for Java callers. An exception thrown
     * synchronously by minutesDetailV2 reaches the caller directly and does not go through the
     * callback.
     */
    @Throws(UnsupportedEncodingException::class)
    fun loadPortalTask(taskUuid: String, callback: QNCallback<PortalTaskModel>) {
        // A blank uuid is refused before any request, so minutesDetailV2 is never called with an
        // empty id.
        if (taskUuid.isBlank()) {
            reportError(callback, "-3", "taskUuid is empty")
            return
        }
        minutesDetailV2(MinutesDetailRequestV2().apply {
            this.uuid = taskUuid
            this.enableMinutesDetailTab = true
        }, object : QNCallback<MinutesTaskDetailModelV2> {
            override fun onSuccess(value: MinutesTaskDetailModelV2) {
                val portalTask = value.data
                // A successful response with no data counts as a failure, so callers of onSuccess
                // never receive a null task.
                if (portalTask == null) {
                    reportError(callback, "-4", "minutes detail has no portal task")
                    return
                }
                val responseUuid = portalTask.uuid.orEmpty()
                // A non-blank uuid that differs from the requested one means the response belongs
                // to another task; it is rejected with "-4" rather than passed on.
                if (responseUuid.isNotBlank() && responseUuid != taskUuid) {
                    reportError(callback, "-4", "minutes detail taskUuid mismatch")
                    return
                }
                // A blank uuid in the response is replaced by the requested one, so the caller
                // always gets a task whose uuid is set. For example, a response uuid of "" with
                // request "abc" is delivered as "abc". This mutates the response object in place.
                if (responseUuid.isBlank()) portalTask.uuid = taskUuid
                callback.onSuccess(portalTask)
            }

            override fun onException(error: QNError) {
                callback.onException(error)
            }
        })
    }

    /**
     * Resolves a detail from the entry's taskUuid when it is non-blank, and otherwise from
     * shortMinuteId. Every success from either path goes through the completion callback below
     * before it reaches the caller.
     */
    @Throws(UnsupportedEncodingException::class)
    fun loadDetail(
        entry: MinutesDetailEntry,
        callback: QNCallback<MinutesDetail>,
        unfinishedNotesLoader: ((MinutesDetail, QNCallback<List<MinutesDetailNote>>) -> Unit)? = null
    ) {
        // Shared second stage: an optional incognito setting fetch, then the note availability
        // step. Either way the detail is sent to the caller with onSuccess.
        val completion = object : QNCallback<MinutesDetail> {
            override fun onSuccess(value: MinutesDetail) {
                val portalTaskUuid = value.portalTaskModel.uuid.orEmpty()
                // The setting is only fetched when the task is marked incognito and has a uuid to
                // query with; otherwise that round trip is skipped.
                val needsIncognitoSetting = value.portalTaskModel.isIncognitoMode == true &&
                    portalTaskUuid.isNotBlank()
                if (!needsIncognitoSetting) {
                    deliverDetailWithNotesAvailability(value, callback, unfinishedNotesLoader)
                    return
                }

                getMinutesIncognitoSetting(
                    GetMinutesIncognitoSettingRequestModel().apply { uuid = portalTaskUuid },
                    object : QNCallback<GetMinutesIncognitoSettingResponseModel> {
                        override fun onSuccess(setting: GetMinutesIncognitoSettingResponseModel) {
                            deliverDetailWithNotesAvailability(
                                value.copy(incognitoSetting = setting),
                                callback,
                                unfinishedNotesLoader
                            )
                        }

                        // A failed setting fetch is not fatal: the detail is delivered without
                        // incognitoSetting, and the error is dropped.
                        override fun onException(error: QNError) {
                            deliverDetailWithNotesAvailability(value, callback, unfinishedNotesLoader)
                        }
                    }
                )
            }

            override fun onException(error: QNError) {
                callback.onException(error)
            }
        }
        // taskUuid takes priority. shortMinuteId is only looked at when taskUuid is blank.
        val taskUuid = entry.taskUuid
        if (taskUuid.isNotBlank()) {
            minutesDetailV2(MinutesDetailRequestV2().apply {
                uuid = taskUuid
                enableMinutesDetailTab = true
            }, object : QNCallback<MinutesTaskDetailModelV2> {
                override fun onSuccess(value: MinutesTaskDetailModelV2) {
                    // The response's own uuid, or "" when absent, is passed together with the
                    // requested uuid. completeDetail then settles the result on completion.
                    completeDetail(value, value.data?.uuid.orEmpty(), taskUuid, completion)
                }

                override fun onException(error: QNError) {
                    completion.onException(error)
                }
            })
            // The return keeps the minute-id lookup from also running when the uuid path was
            // taken.
            return
        }
        val minuteId = entry.shortMinuteId
        // With neither id present the original callback gets "-3" directly, bypassing completion,
        // because there is no detail to complete.
        if (minuteId.isBlank()) {
            reportError(callback, "-3", "taskUuid and shortMinuteId are empty")
            return
        }
        minutesDetailByMinuteId(
            MinutesDetailByMinuteIdReqModel().apply { this.minuteId = minuteId },
            object : QNCallback<MinutesDetailByMinuteIdRspModel> {
                override fun onSuccess(value: MinutesDetailByMinuteIdRspModel) {
                    deliverDetail(value, completion)
                }

                override fun onException(error: QNError) {
                    completion.onException(error)
                }
            }
        )
    }

    /**
     * Completed transcriptions take note availability from the detail tabs; otherwise the notes are
     * loaded, and a failed load counts as having no notes.
     */
    private fun deliverDetailWithNotesAvailability(
        detail: MinutesDetail,
        callback: QNCallback<MinutesDetail>,
        unfinishedNotesLoader: ((MinutesDetail, QNCallback<List<MinutesDetailNote>>) -> Unit)?
    ) {
        // The tab check is only trusted once transcription has completed. Unfinished tasks fall
        // through to an actual note query.
        if (detail.portalTaskModel.isMinutesTranscriptionCompleted()) {
            callback.onSuccess(detail.copy(hasNotes = detail.hasTab(MINUTES_DETAIL_TAB_NOTES)))
            return
        }
        val taskUuid = detail.portalTaskModel.uuid.orEmpty()
        // Without a uuid there is nothing to query, so the detail is reported as having no notes
        // instead of failing.
        if (taskUuid.isBlank()) {
            callback.onSuccess(detail.copy(hasNotes = false))
            return
        }
        val notesCallback = object : QNCallback<List<MinutesDetailNote>> {
            override fun onSuccess(value: List<MinutesDetailNote>) {
                callback.onSuccess(detail.copy(hasNotes = value.isNotEmpty()))
            }

            override fun onException(error: QNError) {
                callback.onSuccess(detail.copy(hasNotes = false))
            }
        }
        // A caller-supplied loader replaces the default loadNotes query. It receives the detail
        // and must settle notesCallback itself.
        if (unfinishedNotesLoader == null) {
            loadNotes(taskUuid, notesCallback)
            return
        }
        unfinishedNotesLoader(detail, notesCallback)
    }

    /**
     * Converts the raw note list into MinutesDetailNote values. A null list becomes an empty list,
     * and missing id, type or content default to 0, 0 and "".
     */
    fun loadNotes(taskUuid: String, callback: QNCallback<List<MinutesDetailNote>>) {
        if (taskUuid.isBlank()) {
            reportError(callback, "-3", "taskUuid is empty")
            return
        }
        queryNoteList(
            MoziQueryNoteListReqModel().apply { this.taskUuid = taskUuid },
            object : QNCallback<MoziQueryNoteListRspModel> {
                override fun onSuccess(value: MoziQueryNoteListRspModel) {
                    // Each timestamp is relativeTimeMs when present. Otherwise it is noteTime
                    // minus audioStartTime when both are known, and otherwise 0. For example,
                    // noteTime 10500 and audioStartTime 10000 give 500.
                    callback.onSuccess(value.noteList.orEmpty().map { item ->
                        val timestamp = item.relativeTimeMs
                            ?: if (item.noteTime != null && item.audioStartTime != null) {
                                item.noteTime - item.audioStartTime
                            } else {
                                // The result is clamped to be non-negative. A note taken before
                                // audio start, such as noteTime 9000 with audioStartTime 10000,
                                // gives -1000 and is stored as 0.
                                0L
                            }
                        MinutesDetailNote(
                            noteId = item.noteId ?: 0L,
                            type = item.type ?: 0,
                            content = item.content.orEmpty(),
                            relativeTimeMs = timestamp.coerceAtLeast(0L)
                        )
                    })
                }

                override fun onException(error: QNError) {
                    callback.onException(error)
                }
            }
        )
    }

    /**
     * Requests one page of transcript paragraphs starting at cursor, a paragraph id or null for
     * the first page, and startTimeMs. The raw response is turned into a page by
     * deliverTranscriptPage.
     */
    fun loadTranscript(
        taskUuid: String,
        cursor: Long?,
        startTimeMs: Long,
        pageSize: Int = 100,
        callback: QNCallback<MinutesTranscriptPage>
    ) {
        if (taskUuid.isBlank()) {
            reportError(callback, "-3", "taskUuid is empty")
            return
        }
        minutesParagraphList(MinutesParagraphRequestModel().apply {
            this.taskUuid = taskUuid
            uuid = cursor
            this.startTime = startTimeMs
            // direction is always 0 here. Paging in the other direction needs a different value.
            direction = 0
            // A non-positive page size is raised to 1, so 0 or -5 both request a single paragraph.
            this.pageSize = pageSize.coerceAtLeast(1)
        }, object : QNCallback<MinutesParagraphResponseModel> {
            override fun onSuccess(value: MinutesParagraphResponseModel) {
                deliverTranscriptPage(value, callback)
            }

            override fun onException(error: QNError) {
                callback.onException(error)
            }
        })
    }

    /**
     * Reuses the general feedback query for the TRANSCRIPT target and keeps only the selection,
     * dropping the tags.
     */
    fun loadTranscriptFeedback(taskUuid: String, callback: QNCallback<MinutesTranscriptFeedback>) {
        loadFeedback(taskUuid, MinutesFeedbackTarget.TRANSCRIPT, object : QNCallback<MinutesFeedbackState> {
            override fun onSuccess(value: MinutesFeedbackState) {
                callback.onSuccess(value.selection)
            }

            override fun onException(error: QNError) {
                callback.onException(error)
            }
        })
    }

    /**
     * Same paging contract as loadTranscript, with a language pair added. The source language
     * defaults to "zh" unless the caller passes another.
     */
    fun loadTranslate(
        taskUuid: String,
        targetLang: String,
        cursor: Long?,
        startTimeMs: Long,
        sourceLang: String = "zh",
        pageSize: Int = 100,
        callback: QNCallback<MinutesTranslatePage>
    ) {
        // Both the task and the target language must be given, because a translation page has no
        // meaning without a target.
        if (taskUuid.isBlank() || targetLang.isBlank()) {
            reportError(callback, "-3", "taskUuid or targetLang is empty")
            return
        }
        minutesParagraphTranslateList(MinutesParagraphTranslateRequestModel().apply {
            this.taskUuid = taskUuid
            uuid = cursor
            this.startTime = startTimeMs
            direction = 0
            this.pageSize = pageSize.coerceAtLeast(1)
            this.sourceLang = sourceLang
            this.targetLang = targetLang
        }, object : QNCallback<MinutesParagraphResponseModel> {
            override fun onSuccess(value: MinutesParagraphResponseModel) {
                deliverTranslatePage(value, callback)
            }

            override fun onException(error: QNError) {
                callback.onException(error)
            }
        })
    }

    /**
     * Fetches the language list for translation. The source is fixed to "zh" and source entries
     * are requested back.
     */
    fun loadSupportLanguages(
        taskUuid: String,
        callback: QNCallback<MinutesTranslateLanguages>
    ) {
        if (taskUuid.isBlank()) {
            reportError(callback, "-3", "taskUuid is empty")
            return
        }
        minutesSupportLanguages(MinutesLanguageRequestModel().apply {
            sourceLang = "zh"
            needReturnSource = true
            this.taskUuid = taskUuid
            enableUseNewLanguageList = true
        }, object : QNCallback<MinutesLanguageResponseModel> {
            override fun onSuccess(value: MinutesLanguageResponseModel) {
                callback.onSuccess(
                    MinutesTranslateLanguages(
                        languages = value.languages.orEmpty().mapNotNull { item ->
                            val langKey = item.langKey?.takeIf(String::isNotBlank)
                                ?: return@mapNotNull null
                            MinutesTranslateLanguage(
                                key = langKey,
                                nativeName = item.nativeLang.orEmpty(),
                                localizedName = item.langText.orEmpty(),
                                available = item.commerceStatus == 1
                            )
                        },
                        commerceText = value.text.orEmpty(),
                        commerceButtonText = value.buttonText.orEmpty(),
                        commerceJumpUrl = value.jumpUrl.orEmpty(),
                        unavailableToast = value.toastText.orEmpty()
                    )
                )
            }

            override fun onException(error: QNError) {
                callback.onException(error)
            }
        })
    }

    /**
     * Stores the translation language and bilingual flag for the task. The caller's callback goes
     * straight to the low-level method with no mapping.
     */
    fun updateTranslateLanguage(
        taskUuid: String,
        translateLanguage: String,
        translateEnableBilingual: Boolean,
        callback: QNCallback<Unit>
    ) {
        if (taskUuid.isBlank() || translateLanguage.isBlank()) {
            reportError(callback, "-3", "taskUuid or translateLanguage is empty")
            return
        }
        updateDetailTranslateLanguage(UpdateDetailTranslateLanguageRequestModel().apply {
            uuid = taskUuid
            this.translateLanguage = translateLanguage
            this.translateEnableBilingual = translateEnableBilingual
        }, callback)
    }

    /**
     * Loads the task's brief and converts it to chapters with toMinutesChapters, passing the uuid
     * so each chapter can be tied to the task.
     */
    fun loadChapters(
        taskUuid: String,
        callback: QNCallback<List<MinutesChapter>>
    ) {
        if (taskUuid.isBlank()) {
            reportError(callback, "-3", "taskUuid is empty")
            return
        }
        queryMeetingBrief(taskUuid, object : QNCallback<MeetingBriefResponse> {
            override fun onSuccess(value: MeetingBriefResponse) {
                callback.onSuccess(value.toMinutesChapters(taskUuid))
            }

            override fun onException(error: QNError) {
                callback.onException(error)
            }
        })
    }

    /**
     * Translated variant of loadChapters. summaryKey is passed through as given, null included.
     */
    fun loadTranslatedChapters(
        taskUuid: String,
        targetLang: String,
        sourceLang: String = "zh",
        summaryKey: String? = null,
        callback: QNCallback<List<MinutesChapter>>
    ) {
        if (taskUuid.isBlank() || targetLang.isBlank()) {
            reportError(callback, "-3", "taskUuid or targetLang is empty")
            return
        }
        translateMeetingBrief(TranslateMeetingBriefRequestModel().apply {
            uuid = taskUuid
            this.sourceLang = sourceLang
            this.targetLang = targetLang
            this.summaryKey = summaryKey
        }, object : QNCallback<MeetingBriefResponse> {
            override fun onSuccess(value: MeetingBriefResponse) {
                callback.onSuccess(value.toMinutesChapters(taskUuid))
            }

            override fun onException(error: QNError) {
                callback.onException(error)
            }
        })
    }

    /**
     * Builds a new GetAllParagraphListManagerLWP around this gateway on every call and leaves all
     * the work to it. No state is kept between calls here.
     */
    fun loadAllSpeakerGroups(
        taskId: Long?,
        creator: String,
        taskUuid: String,
        callback: QNCallback<List<MinutesSpeakerGroup>>
    ) {
        GetAllParagraphListManagerLWP(this).loadSpeakerGroups(
            taskId,
            creator,
            taskUuid,
            callback
        )
    }

    /**
     * Renames the speaker on the given paragraphs. An empty list is refused with "-3" because the
     * update would have no target.
     */
    fun changeSpeaker(
        taskUuid: String,
        paragraphIds: List<ParagraphID>,
        currentParagraph: ParagraphID?,
        speakerUid: String?,
        nickName: String,
        applyToAll: Boolean,
        callback: QNCallback<MinutesBatchUpdateParagraphNickNameResponseModel>
    ) {
        if (taskUuid.isBlank()) {
            reportError(callback, "-3", "taskUuid is empty")
            return
        }
        if (paragraphIds.isEmpty()) {
            reportError(callback, "-3", "paragraphIds is empty")
            return
        }
        batchUpdateParagraphNickName(
            MinutesBatchUpdateParagraphNickNameRequestModel().apply {
                this.taskUuid = taskUuid
                this.paragraphIDList = paragraphIds
                uid = speakerUid
                this.nickName = nickName
                // The flag is sent as the string "true" or "false", not as a boolean.
                globalChange = applyToAll.toString()
                this.currentParagraph = currentParagraph
            },
            callback
        )
    }

    /**
     * Reads the saved feedback for one AI task type, given by the target's aiTaskType, together
     * with the tags the server offers.
     */
    fun loadFeedback(
        taskUuid: String,
        target: MinutesFeedbackTarget,
        callback: QNCallback<MinutesFeedbackState>
    ) {
        if (taskUuid.isBlank()) {
            reportError(callback, "-3", "taskUuid is empty")
            return
        }
        queryFeedback(QueryMinutesFeedbackRequestModel().apply {
            this.taskUuid = taskUuid
            aiTaskType = target.aiTaskType
        }, object : QNCallback<QueryMinutesFeedbackResponseModel> {
            override fun onSuccess(value: QueryMinutesFeedbackResponseModel) {
                callback.onSuccess(
                    MinutesFeedbackState(
                        selection = value.feedbackType.toTranscriptFeedback(),
                        tags = value.tags.orEmpty().mapNotNull { tag ->
                            val key = tag.key.orEmpty().trim()
                            val text = tag.tagText.orEmpty().trim()
                            if (key.isEmpty() || text.isEmpty()) {
                                null
                            } else {
                                MinutesFeedbackTag(
                                    key = key,
                                    text = text
                                )
                            }
                        }
                    )
                )
            }

            override fun onException(error: QNError) {
                callback.onException(error)
            }
        })
    }

    /**
     * Sends feedback for one target. The call inside resolves to the two-argument overload taking
     * the request model, not to this method, because of the argument types.
     */
    fun submitFeedback(
        taskUuid: String,
        target: MinutesFeedbackTarget,
        submission: MinutesFeedbackSubmission,
        callback: QNCallback<Unit>
    ) {
        if (taskUuid.isBlank()) {
            reportError(callback, "-3", "taskUuid is empty")
            return
        }
        submitFeedback(SubmitMinutesFeedbackRequestModel().apply {
            this.taskUuid = taskUuid
            aiTaskType = target.aiTaskType
            feedbackType = submission.feedback.toProtocolFeedbackType()
            // Domain tags are copied into protocol tag models one to one, in the same order.
            tags = submission.tags.map { tag ->
                MinutesFeedbackTagModel().apply {
                    key = tag.key
                    tagText = tag.text
                }
            }
            remarks = submission.remarks
            shareChecked = submission.shareChecked
        }, object : QNCallback<SubmitMinutesFeedbackResponseModel> {
            // The response body is ignored. Any success is reported as Unit.
            override fun onSuccess(value: SubmitMinutesFeedbackResponseModel) {
                callback.onSuccess(Unit)
            }

            override fun onException(error: QNError) {
                callback.onException(error)
            }
        })
    }

    /**
     * Shortcut for transcript feedback that builds a submission from the feedback value alone.
     */
    fun submitTranscriptFeedback(
        taskUuid: String,
        feedback: MinutesTranscriptFeedback,
        callback: QNCallback<Unit>
    ) {
        submitFeedback(taskUuid, MinutesFeedbackTarget.TRANSCRIPT, MinutesFeedbackSubmission(feedback), callback)
    }

    /**
     * Builds a list of speaker names. Each name is the trimmed displayName, or the trimmed
     * normalizedName when the display name is blank. Empty results are removed and duplicates keep
     * their first occurrence. For example, " Ann ", a blank display name with normalizedName "Bo",
     * and "Ann" give ["Ann", "Bo"].
     */
    fun loadMarkedSpeakers(callback: QNCallback<List<String>>) {
        getMarkedSpeakerList(
            GetMarkedSpeakerListRequestModel(),
            object : QNCallback<GetMarkedSpeakerListResponseModel> {
                override fun onSuccess(value: GetMarkedSpeakerListResponseModel) {
                    callback.onSuccess(value.speakerList.orEmpty()
                        .map { it.displayName.orEmpty().trim().ifBlank { it.normalizedName.orEmpty().trim() } }
                        .filter { it.isNotEmpty() }
                        .distinct())
                }

                override fun onException(error: QNError) {
                    callback.onException(error)
                }
            }
        )
    }

    /**
     * A null result is a normal outcome: it means no preview. Only a blank task uuid is treated as
     * an error.
     */
    fun loadSpeakerAudioPreview(
        taskUuid: String,
        speakerUniqueId: String,
        callback: QNCallback<MinutesSpeakerAudioPreview?>
    ) {
        if (taskUuid.isBlank()) {
            reportError(callback, "-3", "taskUuid is empty")
            return
        }
        // A blank speaker id matches nothing, so null is returned at once without a request.
        if (speakerUniqueId.isBlank()) {
            callback.onSuccess(null)
            return
        }
        // The request covers the whole task, and the speaker is picked out of the response on the
        // client side.
        querySpeakerAudioPreview(QuerySpeakerAudioPreviewRequestModel().apply {
            uuid = taskUuid
        }, object : QNCallback<SpeakerAudioPreviewResponseModel> {
            override fun onSuccess(value: SpeakerAudioPreviewResponseModel) {
                callback.onSuccess(
                    value.speakerList.orEmpty()
                        .firstOrNull { it.speakerUid == speakerUniqueId }
                        ?.speakerAudio
                        .toDomainModel()
                )
            }

            override fun onException(error: QNError) {
                callback.onException(error)
            }
        })
    }

    fun setCollected(
        taskUuid: String,
        collect: Boolean,
        callback: QNCallback<Unit>
    ) {
        if (taskUuid.isBlank()) {
            reportError(callback, "-3", "taskUuid is empty")
            return
        }
        collectMinutes(CollectMinutesReqModel().apply {
            this.taskUuid = taskUuid
            // The action is sent as an integer: 1 collects the task and 2 removes it from the
            // collection.
            type = if (collect) 1 else 2
        }, callback)
    }

    /**
     * taskId and bizType are optional and are sent as null when not given. Only the uuid is
     * required.
     */
    fun deleteTask(
        taskUuid: String,
        taskId: Long? = null,
        bizType: Int? = null,
        callback: QNCallback<Unit>
    ) {
        if (taskUuid.isBlank()) {
            reportError(callback, "-3", "taskUuid is empty")
            return
        }
        minutesDeleteTask(
            DeleteMinutesTaskRequest().apply {
                uuid = taskUuid
                this.taskId = taskId
                this.bizType = bizType
            },
            callback
        )
    }

    /**
     * Requests a plain-text export URL that includes speakers and timestamps. It is never
     * bilingual, and only the content type and optional target language vary.
     */
    fun exportContentUrl(
        taskUuid: String,
        contentType: MinutesCopyContentType,
        targetLang: String? = null,
        callback: QNCallback<String>
    ) {
        if (taskUuid.isBlank()) {
            reportError(callback, "-3", "taskUuid is empty")
            return
        }
        minutesExportLocal(MinutesExportLocalRequestModel().apply {
            this.taskUuid = taskUuid
            speaker = true
            timestamp = true
            exportFileType = "TXT"
            this.targetLang = targetLang
            supportBilingual = false
            exportContentType = contentType.serverValue
        }, object : QNCallback<MinutesExportLocalResponseModel> {
            override fun onSuccess(value: MinutesExportLocalResponseModel) {
                val url = value.exportUrl.orEmpty()
                // A success without a usable URL becomes a "-4" error, so onSuccess always
                // receives a non-blank URL.
                if (url.isBlank()) reportError(callback, "-4", "export url is empty")
                else callback.onSuccess(url)
            }

            override fun onException(error: QNError) {
                callback.onException(error)
            }
        })
    }

    /**
     * Sends the edited paragraphs as given, with no input check, and returns the server's updated
     * paragraphs. A null list becomes an empty list.
     */
    fun updateParagraphs(
        request: MinutesUpdateParagraphRequestModel,
        callback: QNCallback<List<MinutesParagraphModel>>
    ) {
        updateParagraph(request, object : QNCallback<MinutesUpdateParagraphResponseModel> {
            override fun onSuccess(value: MinutesUpdateParagraphResponseModel) {
                callback.onSuccess(value.itemList.orEmpty())
            }

            override fun onException(error: QNError) {
                callback.onException(error)
            }
        })
    }

    /**
     * Builds a detail synchronously from a task already in hand, with no request. It uses the
     * task's uuid, or "" when absent, and an empty list.
     */
    fun detailFromPortalTask(portalTaskModel: PortalTaskModel): MinutesDetail {
        return portalTaskModel.toDetail(portalTaskModel.uuid.orEmpty(), emptyList())
    }

    fun getMinutesIncognitoSetting(
        request: GetMinutesIncognitoSettingRequestModel,
        callback: QNCallback<GetMinutesIncognitoSettingResponseModel>
    ) {
        reportError(callback, "-5", notImplementedMessage("getMinutesIncognitoSetting"))
    }

    fun queryPlayInfo(uuid: String, callback: QNCallback<QueryPlayInfo>) {
        reportError(callback, "-5", notImplementedMessage("queryPlayInfo"))
    }

    fun queryDownloadUrl(request: QueryDownloadUrlRequest, callback: QNCallback<QueryDownloadUrlResponse>) {
        reportError(callback, "-5", notImplementedMessage("queryDownloadUrl"))
    }

    fun batchUpdateParagraphNickName(
        request: MinutesBatchUpdateParagraphNickNameRequestModel,
        callback: QNCallback<MinutesBatchUpdateParagraphNickNameResponseModel>
    ) {
        reportError(callback, "-5", notImplementedMessage("batchUpdateParagraphNickName"))
    }

    fun getMarkedSpeakerList(
        request: GetMarkedSpeakerListRequestModel,
        callback: QNCallback<GetMarkedSpeakerListResponseModel>
    ) {
        reportError(callback, "-5", notImplementedMessage("getMarkedSpeakerList"))
    }

    fun queryFeedback(
        request: QueryMinutesFeedbackRequestModel,
        callback: QNCallback<QueryMinutesFeedbackResponseModel>
    ) {
        reportError(callback, "-5", notImplementedMessage("queryFeedback"))
    }

    fun submitFeedback(
        request: SubmitMinutesFeedbackRequestModel,
        callback: QNCallback<SubmitMinutesFeedbackResponseModel>
    ) {
        reportError(callback, "-5", notImplementedMessage("submitFeedback"))
    }

    /**
     * Required low-level detail lookup by task uuid. loadPortalTask and loadDetail are built on
     * it.
     */
    @Throws(UnsupportedEncodingException::class)
    fun minutesDetailV2(request: MinutesDetailRequestV2, callback: QNCallback<MinutesTaskDetailModelV2>)

    /**
     * Required low-level detail lookup by short minute id. loadDetail uses it when no task uuid is
     * given.
     */
    @Throws(UnsupportedEncodingException::class)
    fun minutesDetailByMinuteId(
        request: MinutesDetailByMinuteIdReqModel,
        callback: QNCallback<MinutesDetailByMinuteIdRspModel>
    )

    /**
     * Required low-level paragraph page query. loadTranscript fills the request, including cursor,
     * start time, direction and page size.
     */
    fun minutesParagraphList(
        request: MinutesParagraphRequestModel,
        callback: QNCallback<MinutesParagraphResponseModel>
    )

    fun minutesParagraphTranslateList(
        request: MinutesParagraphTranslateRequestModel,
        callback: QNCallback<MinutesParagraphResponseModel>
    ) {
        reportError(callback, "-5", notImplementedMessage("minutesParagraphTranslateList"))
    }

    fun minutesSupportLanguages(
        request: MinutesLanguageRequestModel,
        callback: QNCallback<MinutesLanguageResponseModel>
    ) {
        reportError(callback, "-5", notImplementedMessage("minutesSupportLanguages"))
    }

    fun updateDetailTranslateLanguage(
        request: UpdateDetailTranslateLanguageRequestModel,
        callback: QNCallback<Unit>
    ) {
        reportError(callback, "-5", notImplementedMessage("updateDetailTranslateLanguage"))
    }

    fun minutesExportLocal(
        request: MinutesExportLocalRequestModel,
        callback: QNCallback<MinutesExportLocalResponseModel>
    ) {
        reportError(callback, "-5", notImplementedMessage("minutesExportLocal"))
    }

    fun collectMinutes(request: CollectMinutesReqModel, callback: QNCallback<Unit>) {
        reportError(callback, "-5", notImplementedMessage("collectMinutes"))
    }

    fun minutesDeleteTask(request: DeleteMinutesTaskRequest, callback: QNCallback<Unit>) {
        reportError(callback, "-5", notImplementedMessage("minutesDeleteTask"))
    }

    fun updateParagraph(
        request: MinutesUpdateParagraphRequestModel,
        callback: QNCallback<MinutesUpdateParagraphResponseModel>
    ) {
        reportError(callback, "-5", notImplementedMessage("updateParagraph"))
    }

    fun queryNoteList(
        request: MoziQueryNoteListReqModel,
        callback: QNCallback<MoziQueryNoteListRspModel>
    ) {
        reportError(callback, "-5", notImplementedMessage("queryNoteList"))
    }

    fun queryMeetingBrief(taskUuid: String, callback: QNCallback<MeetingBriefResponse>) {
        reportError(callback, "-5", notImplementedMessage("queryMeetingBrief"))
    }

    fun translateMeetingBrief(
        request: TranslateMeetingBriefRequestModel,
        callback: QNCallback<MeetingBriefResponse>
    ) {
        reportError(callback, "-5", notImplementedMessage("translateMeetingBrief"))
    }

    fun querySpeakerAudioPreview(
        request: QuerySpeakerAudioPreviewRequestModel,
        callback: QNCallback<SpeakerAudioPreviewResponseModel>
    ) {
        reportError(callback, "-5", notImplementedMessage("querySpeakerAudioPreview"))
    }
}
