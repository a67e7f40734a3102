/*
 * Declares one asynchronous call for adding personal hot words. It takes the request model and
 * delivers MoziAddPersonalHotWordResultModel through the handler.
 */
package com.obtaren.qwnote.paas.hotword.idl;

import com.selrovel.idl.client.RequestHandler;

import service.AlarmScheduler;

import app.codec.TypeAlias;

@TypeAlias("DD")
public interface MoziPersonalHotWordAppI extends AlarmScheduler {
    void addPersonalHotWord(MoziAddPersonalHotWordRequestModel requestModel, RequestHandler<MoziAddPersonalHotWordResultModel> requestHandler);
}
