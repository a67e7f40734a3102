/*
 * Declares one remote call that requests a local export of minutes and delivers the response model
 * to the given handler.
 */
package com.obtaren.qwnote.paas.detail.rpc.service;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesExportLocalRequestModel;
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesExportLocalResponseModel;

import app.rpc.RpcService;

import app.codec.TypeAlias;

@TypeAlias("DD")
public interface MinutesExportAppI extends RpcService {

    /**
     * The result comes back only through the handler, since the method returns void.
     */
    void minutesExportLocal(MinutesExportLocalRequestModel minutesExportLocalRequestModel, RequestHandler<MinutesExportLocalResponseModel> requestHandler);

}
