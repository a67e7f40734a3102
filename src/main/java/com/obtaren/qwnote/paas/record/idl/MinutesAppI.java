/*
 * Declares one asynchronous call that asks which languages realtime minutes supports, with the
 * answer delivered as MinutesRealtimeLanguageResponseModel.
 */
package com.obtaren.qwnote.paas.record.idl;

import com.selrovel.idl.client.RequestHandler;

import service.AlarmScheduler;

import app.codec.TypeAlias;

@TypeAlias("DD")
public interface MinutesAppI extends AlarmScheduler {
    void minutesRealtimeSupportLanguages(MinutesRealtimeLanguageRequestModel requestModel, RequestHandler<MinutesRealtimeLanguageResponseModel> requestHandler);
}
