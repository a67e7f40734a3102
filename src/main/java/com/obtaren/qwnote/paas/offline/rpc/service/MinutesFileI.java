/*
 * Declares the two upload calls, and both take UploadFileAuthRequest. createUploadVideo answers
 * with an UploadFileAuthResponse that holds the upload address and auth. uploadFinish answers with
 * a MinutesCommonResponseModel.
 */
package com.obtaren.qwnote.paas.offline.rpc.service;

import com.selrovel.idl.client.RequestHandler;
import com.obtaren.qwnote.account.idl.MinutesCommonResponseModel;
import com.obtaren.qwnote.paas.offline.rpc.model.UploadFileAuthRequest;
import com.obtaren.qwnote.paas.offline.rpc.model.UploadFileAuthResponse;

import service.AlarmScheduler;

import app.codec.TypeAlias;

@TypeAlias("DD")
public interface MinutesFileI extends AlarmScheduler  {

    void createUploadVideo(UploadFileAuthRequest request, RequestHandler<UploadFileAuthResponse> handler);

    void uploadFinish(UploadFileAuthRequest request, RequestHandler<MinutesCommonResponseModel> handler);
}
