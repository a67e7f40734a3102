/*
 * Declares asynchronous RPC calls that list the devices bound to a user and update a device's
 * properties, each delivering its result model to the RequestHandler passed last.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device.client;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.QueryUserBindDevicesRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.QueryUserBindDevicesResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.UpdateDevicePropertiesRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.UpdateDevicePropertiesResultModel;

import rpc.RpcService;

import app.codec.TypeAlias;

@TypeAlias("DD")
public interface DeviceMonitorIService extends RpcService{

    /**
     * 查询用户绑定的所有设备信息
     */
    void queryUserBindDevices(QueryUserBindDevicesRequestModel model,RequestHandler<QueryUserBindDevicesResultModel> requestHandler);

    /**
     * Takes the device and the DevicePropertyModel list to write; the result model declares no
     * fields, so it carries no data back.
     */
    void updateDeviceProperties(UpdateDevicePropertiesRequestModel model,RequestHandler<UpdateDevicePropertiesResultModel> requestHandler);
}
