/*
 * Declares asynchronous device RPC calls for binding and activating, fetching a device secret,
 * reporting bind status and unbinding. Each method returns void and delivers its typed result to
 * the RequestHandler passed last, so callers must continue their work inside that handler.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device.client;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.BindAndActiveModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.BindDeviceModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.DeviceUnBindRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.DeviceUnBindResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.ReportDeviceBindStatusRequestModel;

import rpc.RpcService;

import app.codec.TypeAlias;

/**
 * Most calls take and return the Decodable models of the models package. getDeviceSecret instead
 * takes a devServId and deviceId and yields a String, and reportDeviceBindStatus yields Void.
 */
@TypeAlias("DD")
public interface DeviceIService extends RpcService {

    /**
     * 设备绑定/激活接口
     */
    void bindAndActive(BindAndActiveModel model, RequestHandler<BindDeviceModel> requestHandler);

    /**
     * 获取设备密钥
     */
    void getDeviceSecret(Integer devServId,
                         Long deviceId,
                         RequestHandler<String> requestHandler);

    /**
     * 上报绑定状态
     */
    void reportDeviceBindStatus(ReportDeviceBindStatusRequestModel model,
                                RequestHandler<Void> requestHandler);


    /**
     * 设备解绑
     */
    void unbindV3(DeviceUnBindRequestModel model,RequestHandler<DeviceUnBindResultModel> requestHandler);
}
