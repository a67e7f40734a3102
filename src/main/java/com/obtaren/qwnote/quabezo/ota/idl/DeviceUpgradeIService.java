/*
 * Declares one asynchronous RPC call: queryDeviceUpgradeVersion takes a request model and hands
 * its result model to the supplied RequestHandler instead of returning it.
 */
package com.obtaren.qwnote.quabezo.ota.idl;

import com.selrovel.idl.client.RequestHandler;

import rpc.RpcService;

import app.codec.MessageAlias;
import app.codec.TypeAlias;

@MessageAlias("DeviceUpgradeI")
@TypeAlias("DD")
public interface DeviceUpgradeIService extends RpcService {

    /**
     * 查询升级版本
     */
    void queryDeviceUpgradeVersion(QueryDeviceUpgradeVersionRequestModel model, RequestHandler<QueryDeviceUpgradeVersionResultModel> handler);
}
