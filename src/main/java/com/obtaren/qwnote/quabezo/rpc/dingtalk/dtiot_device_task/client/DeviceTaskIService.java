/*
 * Declares the client contract for device tasks: record, translate, realtime translate, minutes,
 * upgrade, file sync, upload and command calls, plus a task update. Every method is asynchronous,
 * sending one request model and delivering its result model to the RequestHandler. Request and
 * result types come from three packages. A change to a model's fields therefore affects callers of
 * this service even when the model lives outside this package.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.client;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.quabezo.melvador.rpc.model.CreateTranslateTaskRequestModel;
import com.obtaren.qwnote.quabezo.melvador.rpc.model.CreateTranslateTaskResultModel;
import com.obtaren.qwnote.quabezo.melvador.rpc.model.RequestTingwuRealtimeAsrResultModel;
import com.obtaren.qwnote.quabezo.realtime.CreateRtcTranslateTaskRequestModel;
import com.obtaren.qwnote.quabezo.realtime.CreateRtcTranslateTaskResultModel;
import com.obtaren.qwnote.quabezo.realtime.UpdateRtcTranslateTaskRequestModel;
import com.obtaren.qwnote.quabezo.realtime.UpdateRtcTranslateTaskResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateGenerateMinutesTaskRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateGenerateMinutesTaskResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateRecordTaskRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateRecordTaskResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateSyncFileTaskRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateSyncFileTaskResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateUpgradeVersionTaskRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateUpgradeVersionTaskResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateUploadFileTaskRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateUploadFileTaskResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.QueryRecordTaskRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.QueryRecordTaskResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.SendDeviceTaskCommandRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.SendDeviceTaskCommandResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.UpdateDeviceTaskRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.UpdateDeviceTaskResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.UpdateRecordTaskRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.UpdateRecordTaskResultModel;

import app.codec.MessageAlias;
import app.codec.TypeAlias;

import rpc.RpcService;

/**
 * MessageAlias and TypeAlias are both set here, while the other two services in this document use
 * only TypeAlias.
 */
@MessageAlias("DeviceTaskI")
@TypeAlias("DD")
public interface DeviceTaskIService extends RpcService {
    /**
     * The create and update calls for record tasks take separate request and result models, so
     * each must be built on its own.
     */
    void createRecordTask(CreateRecordTaskRequestModel request, RequestHandler<CreateRecordTaskResultModel>
            callback);

    void updateRecordTask(UpdateRecordTaskRequestModel request, RequestHandler<UpdateRecordTaskResultModel>
            callback);

    /**
     * The translate request model comes from the melvador package rather than this service's
     * models package.
     */
    void createTranslateTask(
            CreateTranslateTaskRequestModel request,
            RequestHandler<CreateTranslateTaskResultModel> callback);

    /**
     * The realtime create and update pair both use models from the realtime package.
     */
    void createRtcTranslateTask(
            CreateRtcTranslateTaskRequestModel request,
            RequestHandler<CreateRtcTranslateTaskResultModel> callback);

    void updateRtcTranslateTask(
            UpdateRtcTranslateTaskRequestModel request,
            RequestHandler<UpdateRtcTranslateTaskResultModel> callback);

    /**
     * Takes the same CreateTranslateTaskRequestModel as createTranslateTask, so one request object
     * fits both calls; only the result type differs.
     */
    void requestTingwuRealtimeAsr(
            CreateTranslateTaskRequestModel request,
            RequestHandler<RequestTingwuRealtimeAsrResultModel> callback);

    void createGenerateMinutesTask(
            CreateGenerateMinutesTaskRequestModel request, RequestHandler<CreateGenerateMinutesTaskResultModel>
            callback);

    void createUpgradeVersionTask(
            CreateUpgradeVersionTaskRequestModel request, RequestHandler<CreateUpgradeVersionTaskResultModel>
            callback);

    /**
     * The only query in this service; every other method creates, updates or sends.
     */
    void queryRecordTask(
            QueryRecordTaskRequestModel request, RequestHandler<QueryRecordTaskResultModel>
            callback);

    /**
     * This method and the two file-task methods name their first parameter requestModel; it plays
     * the same role as request elsewhere.
     */
    void sendDeviceTaskCommand(SendDeviceTaskCommandRequestModel requestModel,
                               RequestHandler<SendDeviceTaskCommandResultModel> callback);

    void createSyncFileTask(CreateSyncFileTaskRequestModel requestModel,
                            RequestHandler<CreateSyncFileTaskResultModel> callback);

    void createUploadFileTask(CreateUploadFileTaskRequestModel requestModel,
                              RequestHandler<CreateUploadFileTaskResultModel> callback);

    /**
     * Uses UpdateDeviceTaskRequestModel from this service's models package, separate from the
     * record and realtime update models.
     */
    void updateDeviceTask(UpdateDeviceTaskRequestModel request, RequestHandler<UpdateDeviceTaskResultModel> callback);
}
