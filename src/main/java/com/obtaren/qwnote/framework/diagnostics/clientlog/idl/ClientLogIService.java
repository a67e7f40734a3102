/*
 * Declares four asynchronous client-log calls: listing upload records, obtaining an upload
 * location, reporting an upload as done and reporting an alarm. Each answers through a
 * RequestHandler typed to its result model.
 */
package com.obtaren.qwnote.framework.diagnostics.clientlog.idl;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.rpc.LiteRpcSingleRequestBody;

import scheduler.AlarmScheduler;

import app.codec.TypeAlias;

/**
 * Placed on the whole interface here, whereas ClientConfigIService puts it on a single method.
 */
@LiteRpcSingleRequestBody
@TypeAlias("DD")
public interface ClientLogIService extends AlarmScheduler {

	void listUploadRecords(ListUploadRecordsRequestModel request, RequestHandler<ListUploadRecordsResultModel> callback);

	void applyUploadUrl(ApplyUploadUrlRequestModel request,RequestHandler<ApplyUploadUrlResultModel> callback);

	void uploadLogDone(UploadLogDoneRequestModel request, RequestHandler<UploadLogDoneResultModel> callback);

	void reportAlarm(ReportClientAlarmRequestModel request, RequestHandler<ReportClientAlarmResultModel> callback);

}
