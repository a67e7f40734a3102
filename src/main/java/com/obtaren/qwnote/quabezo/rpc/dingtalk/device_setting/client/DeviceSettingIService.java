/*
 * Declares the client contract for device settings. queryDeviceSettings and updateDeviceSetting
 * each send one request model and hand the matching result model to the supplied RequestHandler.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.client;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.models.QueryDeviceSettingRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.models.QueryDeviceSettingResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.models.UpdateDeviceSettingRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.models.UpdateDeviceSettingResultModel;

import rpc.RpcService;

import app.codec.TypeAlias;

/**
 * Unlike DeviceConnectionIService, this interface carries only the TypeAlias annotation and not
 * LiteRpcSingleRequestBody.
 */
@TypeAlias("DD")
public interface DeviceSettingIService extends RpcService {
    void queryDeviceSettings(QueryDeviceSettingRequestModel request, RequestHandler<QueryDeviceSettingResultModel> callback);

    void updateDeviceSetting(UpdateDeviceSettingRequestModel request, RequestHandler<UpdateDeviceSettingResultModel> callback);
}
