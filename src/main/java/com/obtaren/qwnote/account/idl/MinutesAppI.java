/*
 * Declares one remote call that sends a MinutesUserInfoModel and delivers a
 * MinutesCommonResponseModel to a RequestHandler.
 */
package com.obtaren.qwnote.account.idl;

import com.selrovel.idl.client.RequestHandler;

import rpc.AlarmScheduler;

import app.codec.TypeAlias;

@TypeAlias("DD")
public interface MinutesAppI extends AlarmScheduler {
    void getUserInfo(MinutesUserInfoModel minutesUserInfoModel, RequestHandler<MinutesCommonResponseModel> requestHandler);
}
