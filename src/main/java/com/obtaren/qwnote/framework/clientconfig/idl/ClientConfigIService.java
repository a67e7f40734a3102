/*
 * Declares two asynchronous configuration calls, each delivering its response through a
 * RequestHandler typed to its response class; only getConfig carries the LiteRpcSingleRequestBody
 * marker.
 */
package com.obtaren.qwnote.framework.clientconfig.idl;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.rpc.LiteRpcSingleRequestBody;

import scheduler.AlarmScheduler;

import app.codec.TypeAlias;

@TypeAlias("DD")
public interface ClientConfigIService extends AlarmScheduler {

	@LiteRpcSingleRequestBody
	void getConfig(GetClientConfigReq request,RequestHandler<GetClientConfigRsp> callback);

	void getGrayConfig(GetGrayConfigReq request,RequestHandler<GetGrayConfigRsp> callback);
}
