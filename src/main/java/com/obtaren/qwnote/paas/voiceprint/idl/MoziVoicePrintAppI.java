/*
 * Declares the asynchronous voice print calls: authorize, confirm labels and embeddings, read
 * config and info, query labels and personal embeddings, and upload. Every method returns void and
 * delivers its result only through its RequestHandler. Four of the methods carry the
 * LiteRpcSingleRequestBody marker and take their request models as a single parameter.
 */
package com.obtaren.qwnote.paas.voiceprint.idl;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.rpc.LiteRpcSingleRequestBody;

import service.AlarmScheduler;

import app.codec.TypeAlias;

@TypeAlias("DD")
public interface MoziVoicePrintAppI extends AlarmScheduler {

    /**
     * 声纹管理-开启声纹
     */
    void authorizeVoicePrint(MoziAuthorizeVoicePrintRequestModel request, RequestHandler<MoziAuthorizeVoicePrintResultModel> handler);

    /**
     * 声纹管理-提交认领标签
     */
    @LiteRpcSingleRequestBody
    void confirmLabelEmbeddingReceived(ConfirmVoicePrintLabelRequestModel req, RequestHandler<Boolean> handler);


    /**
     * Like the label confirmation above, this takes a single request body and reports only a
     * Boolean result.
     */
    @LiteRpcSingleRequestBody
    void confirmEmbeddingReceived(ConfirmVoicePrintEmbeddingRequestModel req, RequestHandler<Boolean> handler);

    /**
     * 声纹管理-获取组织声纹配置
     */
    void getVoicePrintConfig(MoziGetVoicePrintConfigRequestModel request, RequestHandler<MoziGetVoicePrintConfigResultModel> handler);
    /**
     * Takes the request and voice print ids and returns a code, message and status.
     */
    void getVoicePrintInfo(MoziGetVoicePrintInfoRequestModel request, RequestHandler<MoziGetVoicePrintInfoResultModel> handler);

    /**
     * 声纹管理-查询声纹别名
     */
    @LiteRpcSingleRequestBody
    void queryLabelEmbeddings(QueryVoicePrintLabelsRequestModel model, RequestHandler<VoicePrintLabelsResultModel> handler);

    /**
     * 声纹管理-查询个人声纹
     */
    @LiteRpcSingleRequestBody
    void queryEmbeddingResults(QueryVoicePrintEmbeddingRequestModel model, RequestHandler<SelfVoicePrintResultModel> handler);

    /**
     * The reply carries the new voice print id and the interval and maxCount limits.
     */
    void uploadVoicePrint(MoziUploadVoicePrintRequestModel request, RequestHandler<MoziUploadVoicePrintResultModel> handler);
}
