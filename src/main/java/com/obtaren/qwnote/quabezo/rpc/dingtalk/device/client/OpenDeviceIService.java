/*
 * Declares one asynchronous RPC call that fetches a product configuration: a ProductConfigQuery
 * keyed by devServId and pk goes in, and a DeviceConfigModel reaches the RequestHandler.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device.client;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.DeviceConfigModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.ProductConfigQuery;

import rpc.RpcService;

import app.codec.TypeAlias;

@TypeAlias("DD")
public interface OpenDeviceIService extends RpcService{

    /**
     * 获取设备产品配置
     */
    void getProductConfig(ProductConfigQuery model,RequestHandler<DeviceConfigModel> requestHandler);
}
