/*
 * Declares the client contract for device-connection calls. Each method sends one request model
 * and returns nothing. The decoded result model is delivered to the RequestHandler passed
 * alongside the request.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.client;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models.QueryDeviceConnectionListRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models.QueryDeviceConnectionListResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models.RequestDeviceConnectionsRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models.RequestDeviceConnectionsResultModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models.UpdateDeviceConnectionRequestModel;
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models.UpdateDeviceConnectionResultModel;
import com.obtaren.qwnote.rpc.LiteRpcSingleRequestBody;

import rpc.RpcService;

import app.codec.TypeAlias;

@TypeAlias("DD")
@LiteRpcSingleRequestBody
public interface DeviceConnectionIService extends RpcService {
    /**
     * The reply's connectionList holds one DeviceConnectionDTO per connection returned.
     */
    void queryDeviceConnections(QueryDeviceConnectionListRequestModel request, RequestHandler<QueryDeviceConnectionListResultModel> callback);

    /**
     * UpdateDeviceConnectionResultModel decodes no fields, so the handler only learns that the
     * call finished.
     */
    void updateDeviceConnection(UpdateDeviceConnectionRequestModel request, RequestHandler<UpdateDeviceConnectionResultModel> callback);

    /**
     * The reply carries enableConnect plus a reason string.
     */
    void requestDeviceConnections(RequestDeviceConnectionsRequestModel request, RequestHandler<RequestDeviceConnectionsResultModel> callback);
}
