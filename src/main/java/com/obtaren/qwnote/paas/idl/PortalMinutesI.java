/*
 * Declares the asynchronous calls for minutes: speaker embeddings and recognition, paragraph and
 * nickname edits, collecting, incognito settings, detail, play, preview and download queries, home
 * lists, search, meeting briefs, translation language and deletion. Every method returns void and
 * hands its result to a RequestHandler, which is typed by that call's response model. Only some
 * methods carry LiteRpcSingleRequestBody, and that marker is part of each declaration.
 */
package com.obtaren.qwnote.paas.idl;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.paas.detail.rpc.model.CollectMinutesReqModel;
import com.obtaren.qwnote.paas.detail.rpc.model.CollectMinutesRspModel;
import com.obtaren.qwnote.paas.detail.rpc.model.DeleteMinutesTaskRequest;
import com.obtaren.qwnote.paas.detail.rpc.model.GetMinutesIncognitoSettingRequestModel;
import com.obtaren.qwnote.paas.detail.rpc.model.GetMinutesIncognitoSettingResponseModel;
import com.obtaren.qwnote.paas.detail.rpc.model.MeetingBriefResponse;
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesBatchUpdateParagraphNickNameRequestModel;
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesBatchUpdateParagraphNickNameResponseModel;
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesDetailByMinuteIdReqModel;
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesDetailByMinuteIdRspModel;
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesDetailRequestV2;
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesTaskDetailModelV2;
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesUpdateParagraphRequestModel;
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesUpdateParagraphResponseModel;
import com.obtaren.qwnote.paas.detail.rpc.model.QueryDownloadUrlRequest;
import com.obtaren.qwnote.paas.detail.rpc.model.QueryDownloadUrlResponse;
import com.obtaren.qwnote.paas.detail.rpc.model.QueryPlayInfo;
import com.obtaren.qwnote.paas.detail.rpc.model.QuerySpeakerAudioPreviewRequestModel;
import com.obtaren.qwnote.paas.detail.rpc.model.SpeakerAudioPreviewResponseModel;
import com.obtaren.qwnote.paas.detail.rpc.model.TranslateMeetingBriefRequestModel;
import com.obtaren.qwnote.paas.detail.rpc.model.UpdateDetailTranslateLanguageRequestModel;
import com.obtaren.qwnote.paas.home.idl.BatchDeleteMinutesRequest;
import com.obtaren.qwnote.paas.home.idl.BatchDeleteMinutesResponse;
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesDataListReqModel;
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesDataListRspModel;
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesListByTagReqModel;
import com.obtaren.qwnote.paas.home.rpc.model.QueryCollectedMinutesReqModel;
import com.obtaren.qwnote.paas.home.rpc.model.QueryCollectedMinutesRspModel;
import com.obtaren.qwnote.paas.search.idl.SearchA1MinutesReqModel;
import com.obtaren.qwnote.paas.search.idl.SearchA1MinutesRspModel;
import com.obtaren.qwnote.paas.voiceprint.idl.ConfirmSpeakerEmbeddingsRequestModel;
import com.obtaren.qwnote.paas.voiceprint.idl.ConfirmSpeakerRecognitionRequestModel;
import com.obtaren.qwnote.paas.voiceprint.idl.QuerySpeakerEmbeddingsRequestModel;
import com.obtaren.qwnote.paas.voiceprint.idl.SpeakerEmbeddingsResultModel;
import com.obtaren.qwnote.rpc.LiteRpcSingleRequestBody;

import service.AlarmScheduler;

import java.util.Map;

import org.json.JSONObject;

import app.codec.TypeAlias;

@TypeAlias("DD")
public interface PortalMinutesI extends AlarmScheduler  {

    /**
     * Reads speaker embeddings for the request. The two confirm calls that follow take their own
     * request models and deliver only a Boolean.
     */
    @LiteRpcSingleRequestBody
    void querySpeakerEmbeddings(QuerySpeakerEmbeddingsRequestModel request, RequestHandler<SpeakerEmbeddingsResultModel> handler);

    @LiteRpcSingleRequestBody
    void confirmSpeakerEmbeddingReceived(ConfirmSpeakerEmbeddingsRequestModel request, RequestHandler<Boolean> handler);

    @LiteRpcSingleRequestBody
    void confirmSpeakerRecognition(ConfirmSpeakerRecognitionRequestModel request, RequestHandler<Boolean> handler);

    void updateParagraph(MinutesUpdateParagraphRequestModel request, RequestHandler<MinutesUpdateParagraphResponseModel> handler);

    void batchUpdateParagraphNickName(MinutesBatchUpdateParagraphNickNameRequestModel request, RequestHandler<MinutesBatchUpdateParagraphNickNameResponseModel> handler);

    void collectMinutes(CollectMinutesReqModel request, RequestHandler<CollectMinutesRspModel> handler);

    void getMinutesIncognitoSetting(GetMinutesIncognitoSettingRequestModel request, RequestHandler<GetMinutesIncognitoSettingResponseModel> handler);

    /**
     * Takes a plain map and answers with a raw JSONObject, so no typed model holds the keys and
     * callers must build and read them by hand.
     */
    @LiteRpcSingleRequestBody
    void getPoweredByEdition(Map<String, Object> request, RequestHandler<JSONObject> handler);

    /**
     * Loads minutes detail from a MinutesDetailRequestV2. minutesDetailByMinuteId below loads it
     * by minute id, and each call has its own response model.
     */
    void minutesDetailV2(MinutesDetailRequestV2 request, RequestHandler<MinutesTaskDetailModelV2> handler);

    void minutesDetailByMinuteId(MinutesDetailByMinuteIdReqModel request, RequestHandler<MinutesDetailByMinuteIdRspModel> handler);

    /**
     * Takes a bare String instead of a request model, as queryMeetingBrief does further down.
     */
    void queryPlayInfo(String uuid, RequestHandler<QueryPlayInfo> handler);

    void querySpeakerAudioPreview(QuerySpeakerAudioPreviewRequestModel request, RequestHandler<SpeakerAudioPreviewResponseModel> handler);

    /**
     * Like getPoweredByEdition, this call uses a map and a JSONObject, but it has no
     * LiteRpcSingleRequestBody marker.
     */
    void getHomeTabList(Map<String, Object> request, RequestHandler<JSONObject> handler);

    /**
     * fetchMinutesDataList and fetchMinutesListByTag both answer with
     * FetchMinutesDataListRspModel, so a change to that model affects both calls.
     */
    void fetchMinutesDataList(FetchMinutesDataListReqModel reqModel, RequestHandler<FetchMinutesDataListRspModel> handler);

    void fetchMinutesListByTag(FetchMinutesListByTagReqModel reqModel, RequestHandler<FetchMinutesDataListRspModel> handler);

    void searchA1Minutes(SearchA1MinutesReqModel reqModel, RequestHandler<SearchA1MinutesRspModel> handler);

    void queryCollectedMinutes(QueryCollectedMinutesReqModel reqModel, RequestHandler<QueryCollectedMinutesRspModel> handler);

    /**
     * translateMeetingBrief and queryMeetingBrief share MeetingBriefResponse as their result type.
     */
    void translateMeetingBrief(TranslateMeetingBriefRequestModel requestModel, RequestHandler<MeetingBriefResponse> requestHandler);

    void queryMeetingBrief(String reqModel, RequestHandler<MeetingBriefResponse> handler);

    /**
     * Handlers typed Void carry no payload, so only success or failure reaches the caller.
     */
    void updateDetailTranslateLanguage(UpdateDetailTranslateLanguageRequestModel requestModel, RequestHandler<Void> requestHandler);

    /**
     * deleteTaskV2 is overloaded on two DeleteMinutesTaskRequest classes, one from the detail
     * package and one from the home package. The compiler picks the overload from the static type
     * of the argument, so callers must import the class they intend.
     */
    void deleteTaskV2(DeleteMinutesTaskRequest reqModel, RequestHandler<Void> handler);

    void queryDownloadUrl(QueryDownloadUrlRequest reqModel, RequestHandler<QueryDownloadUrlResponse> handler);

    void deleteTaskV2(com.obtaren.qwnote.paas.home.rpc.model.DeleteMinutesTaskRequest reqModel, RequestHandler<Void> handler);


    /**
     * Unlike the single deleteTaskV2 calls, the batch delete delivers a BatchDeleteMinutesResponse
     * instead of Void.
     */
    void batchDeleteTaskV2(BatchDeleteMinutesRequest reqModel, RequestHandler<BatchDeleteMinutesResponse> handler);
}
