/*
 * Declares one remote call that fetches the list of marked speakers and hands the response model
 * to the given handler.
 */
package com.obtaren.qwnote.paas.detail.rpc.service;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.paas.detail.rpc.model.GetMarkedSpeakerListRequestModel;
import com.obtaren.qwnote.paas.detail.rpc.model.GetMarkedSpeakerListResponseModel;

import app.rpc.RpcService;

import app.codec.TypeAlias;

@TypeAlias("DD")
public interface MinutesMarkedSpeakerI extends RpcService {

    /**
     * The response arrives through the handler and not as a return value.
     */
    void getMarkedSpeakerList(GetMarkedSpeakerListRequestModel getMarkedSpeakerListRequestModel, RequestHandler<GetMarkedSpeakerListResponseModel> requestHandler);

}
