/*
 * Implements MinutesDetailGateway by forwarding each call to one of five LiteRPC service proxies
 * and adapting the RPC result handler to the caller's QNCallback. The constructor defaults look
 * the proxies up from the LiteRPC singleton, and callers may pass their own instead. Calls that
 * return a body go through a fresh DetailRequestHandler. That handler turns a null body into an
 * error and passes minutes detail data to HardwareFileInfoDispatcher before reporting success.
 * Collect, delete and translate-language updates use handlers that ignore the body and report
 * Unit. The class keeps no mutable state, so calls may be made in any order.
 */
package com.obtaren.qwnote.paas.detail.data

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNStatOperation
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
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesDetailRequestV2
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesExportLocalRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesExportLocalResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesLanguageRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesLanguageResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesParagraphTranslateRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesTaskDetailModelV2
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesUpdateParagraphRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesUpdateParagraphResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.QueryDownloadUrlRequest
import com.obtaren.qwnote.paas.detail.rpc.model.QueryDownloadUrlResponse
import com.obtaren.qwnote.paas.detail.rpc.model.QueryMinutesFeedbackRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.QueryMinutesFeedbackResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.QueryPlayInfo
import com.obtaren.qwnote.paas.detail.rpc.model.QuerySpeakerAudioPreviewRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.SpeakerAudioPreviewResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.SubmitMinutesFeedbackRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.SubmitMinutesFeedbackResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.TranslateMeetingBriefRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.UpdateDetailTranslateLanguageRequestModel
import com.obtaren.qwnote.paas.detail.rpc.service.MinutesAppI
import com.obtaren.qwnote.paas.detail.rpc.service.MinutesExportAppI
import com.obtaren.qwnote.paas.detail.rpc.service.MinutesMarkedSpeakerI
import com.obtaren.qwnote.paas.idl.PortalMinutesI
import com.obtaren.qwnote.paas.record.idl.MinutesNoteI
import com.obtaren.qwnote.paas.record.idl.MoziQueryNoteListReqModel
import com.obtaren.qwnote.paas.record.idl.MoziQueryNoteListRspModel
import com.obtaren.qwnote.rpc.LiteRPC

/**
 * RPC detail gateway backed by the PaaS interfaces.
 */
class RpcMinutesDetailGateway(
    private val portalMinutesService: PortalMinutesI =
        LiteRPC.getInstance().getService(PortalMinutesI::class.java),
    private val minutesAppService: MinutesAppI =
        LiteRPC.getInstance().getService(MinutesAppI::class.java),
    private val minutesNoteService: MinutesNoteI =
        LiteRPC.getInstance().getService(MinutesNoteI::class.java),
    private val minutesExportService: MinutesExportAppI =
        LiteRPC.getInstance().getService(MinutesExportAppI::class.java),
    private val markedSpeakerService: MinutesMarkedSpeakerI =
        LiteRPC.getInstance().getService(MinutesMarkedSpeakerI::class.java),
) : MinutesDetailGateway {

    /**
     * Sends the batch speaker nickname update through the portal service. As with every
     * DetailRequestHandler call, a successful RPC with a null body reaches the callback as an
     * error with code -4, not as success.
     */
    override fun batchUpdateParagraphNickName(
        request: MinutesBatchUpdateParagraphNickNameRequestModel,
        callback: QNCallback<MinutesBatchUpdateParagraphNickNameResponseModel>,
    ) {
        portalMinutesService.batchUpdateParagraphNickName(
            request,
            DetailRequestHandler(callback),
        )
    }

    /**
     * Marked speakers come from the dedicated marked-speaker service, and this is the only call
     * that uses it.
     */
    override fun getMarkedSpeakerList(
        request: GetMarkedSpeakerListRequestModel,
        callback: QNCallback<GetMarkedSpeakerListResponseModel>,
    ) {
        markedSpeakerService.getMarkedSpeakerList(
            request,
            DetailRequestHandler(callback),
        )
    }

    /**
     * Reads the incognito setting from the portal service and hands the response model back
     * unchanged.
     */
    override fun getMinutesIncognitoSetting(
        request: GetMinutesIncognitoSettingRequestModel,
        callback: QNCallback<GetMinutesIncognitoSettingResponseModel>,
    ) {
        portalMinutesService.getMinutesIncognitoSetting(
            request,
            DetailRequestHandler(callback),
        )
    }

    /**
     * Looks up a detail by minute id. The caller's callback is first wrapped by a QNStatOperation
     * tagged minutes/get_detail with identityType shortMinuteId. That wrapper sits inside
     * DetailRequestHandler, so it also receives the empty-body error. On success the handler
     * forwards minutesTaskDetail?.data, which may be null, to HardwareFileInfoDispatcher before
     * calling back.
     */
    override fun minutesDetailByMinuteId(
        request: MinutesDetailByMinuteIdReqModel,
        callback: QNCallback<MinutesDetailByMinuteIdRspModel>,
    ) {
        portalMinutesService.minutesDetailByMinuteId(
            request,
            DetailRequestHandler(
                QNStatOperation(
                    "minutes",
                    "get_detail",
                    mapOf("identityType" to "shortMinuteId"),
                ).wrap(callback),
            ),
        )
    }

    /**
     * Follows the same flow as minutesDetailByMinuteId but is keyed by task UUID. The stat
     * operation name is identical and only identityType changes to taskUuid. The handler forwards
     * result.data directly to HardwareFileInfoDispatcher.
     */
    override fun minutesDetailV2(
        request: MinutesDetailRequestV2,
        callback: QNCallback<MinutesTaskDetailModelV2>,
    ) {
        portalMinutesService.minutesDetailV2(
            request,
            DetailRequestHandler(
                QNStatOperation(
                    "minutes",
                    "get_detail",
                    mapOf("identityType" to "taskUuid"),
                ).wrap(callback),
            ),
        )
    }

    /**
     * Local export runs on the export service, and this is the only call routed there.
     */
    override fun minutesExportLocal(
        request: MinutesExportLocalRequestModel,
        callback: QNCallback<MinutesExportLocalResponseModel>,
    ) {
        minutesExportService.minutesExportLocal(
            request,
            DetailRequestHandler(callback),
        )
    }

    /**
     * Paragraph lists come from the app service rather than the portal service.
     */
    override fun minutesParagraphList(
        request: MinutesParagraphRequestModel,
        callback: QNCallback<MinutesParagraphResponseModel>,
    ) {
        minutesAppService.minutesParagraphList(
            request,
            DetailRequestHandler(callback),
        )
    }

    /**
     * Translated paragraphs share MinutesParagraphResponseModel with minutesParagraphList, so one
     * result type carries both original and translated text.
     */
    override fun minutesParagraphTranslateList(
        request: MinutesParagraphTranslateRequestModel,
        callback: QNCallback<MinutesParagraphResponseModel>,
    ) {
        minutesAppService.minutesParagraphTranslateList(
            request,
            DetailRequestHandler(callback),
        )
    }

    override fun minutesSupportLanguages(
        request: MinutesLanguageRequestModel,
        callback: QNCallback<MinutesLanguageResponseModel>,
    ) {
        minutesAppService.minutesSupportLanguages(
            request,
            DetailRequestHandler(callback),
        )
    }

    /**
     * Passes the download URL request straight to the portal service; no field is checked here.
     */
    override fun queryDownloadUrl(
        request: QueryDownloadUrlRequest,
        callback: QNCallback<QueryDownloadUrlResponse>,
    ) {
        portalMinutesService.queryDownloadUrl(
            request,
            DetailRequestHandler(callback),
        )
    }

    /**
     * Feedback reads and writes (see submitFeedback) both go to the app service.
     */
    override fun queryFeedback(
        request: QueryMinutesFeedbackRequestModel,
        callback: QNCallback<QueryMinutesFeedbackResponseModel>,
    ) {
        minutesAppService.queryFeedback(
            request,
            DetailRequestHandler(callback),
        )
    }

    /**
     * Takes the bare task UUID instead of a request model and passes it on unchanged, so an empty
     * string is sent as is.
     */
    override fun queryMeetingBrief(
        taskUuid: String,
        callback: QNCallback<MeetingBriefResponse>,
    ) {
        portalMinutesService.queryMeetingBrief(
            taskUuid,
            DetailRequestHandler(callback),
        )
    }

    /**
     * Note lists come from the note service, and this is the only call that uses it.
     */
    override fun queryNoteList(
        request: MoziQueryNoteListReqModel,
        callback: QNCallback<MoziQueryNoteListRspModel>,
    ) {
        minutesNoteService.queryNoteList(
            request,
            DetailRequestHandler(callback),
        )
    }

    /**
     * Like queryMeetingBrief, sends a bare uuid string with no check on its content.
     */
    override fun queryPlayInfo(
        uuid: String,
        callback: QNCallback<QueryPlayInfo>,
    ) {
        portalMinutesService.queryPlayInfo(
            uuid,
            DetailRequestHandler(callback),
        )
    }

    /**
     * Speaker audio preview goes to the portal service, and the response model is passed back
     * unchanged.
     */
    override fun querySpeakerAudioPreview(
        request: QuerySpeakerAudioPreviewRequestModel,
        callback: QNCallback<SpeakerAudioPreviewResponseModel>,
    ) {
        portalMinutesService.querySpeakerAudioPreview(
            request,
            DetailRequestHandler(callback),
        )
    }

    override fun submitFeedback(
        request: SubmitMinutesFeedbackRequestModel,
        callback: QNCallback<SubmitMinutesFeedbackResponseModel>,
    ) {
        minutesAppService.submitFeedback(
            request,
            DetailRequestHandler(callback),
        )
    }

    /**
     * Returns the same MeetingBriefResponse type as queryMeetingBrief, so a translated brief
     * arrives in the same shape as the original.
     */
    override fun translateMeetingBrief(
        request: TranslateMeetingBriefRequestModel,
        callback: QNCallback<MeetingBriefResponse>,
    ) {
        portalMinutesService.translateMeetingBrief(
            request,
            DetailRequestHandler(callback),
        )
    }

    /**
     * Single paragraph edits use the portal service, while batch nickname changes go through
     * batchUpdateParagraphNickName.
     */
    override fun updateParagraph(
        request: MinutesUpdateParagraphRequestModel,
        callback: QNCallback<MinutesUpdateParagraphResponseModel>,
    ) {
        portalMinutesService.updateParagraph(
            request,
            DetailRequestHandler(callback),
        )
    }

    /**
     * Success carries Unit because CollectMinutesCallback drops the response model. A null body
     * therefore counts as success here, unlike calls that use DetailRequestHandler.
     */
    override fun collectMinutes(request: CollectMinutesReqModel, callback: QNCallback<Unit>) {
        portalMinutesService.collectMinutes(request, CollectMinutesCallback(callback))
    }

    /**
     * Deletion calls the portal service's deleteTaskV2, whose handler expects a Void result and
     * reports Unit on success.
     */
    override fun minutesDeleteTask(request: DeleteMinutesTaskRequest, callback: QNCallback<Unit>) {
        portalMinutesService.deleteTaskV2(request, MinutesDeleteTaskCallback(callback))
    }

    /**
     * Changing the detail translation language reports only completion, since the handler has no
     * result to pass on.
     */
    override fun updateDetailTranslateLanguage(
        request: UpdateDetailTranslateLanguageRequestModel,
        callback: QNCallback<Unit>,
    ) {
        portalMinutesService.updateDetailTranslateLanguage(
            request,
            UpdateDetailTranslateLanguageCallback(callback),
        )
    }

    /**
     * These hold the same code and message that DetailRequestHandler sends when a call succeeds
     * with a null body.
     */
    private companion object {
        const val EMPTY_RESPONSE_MESSAGE = "detail rpc response is empty"
        const val PROTOCOL_ERROR_CODE = "-4"
    }
}
