/*
 * Declares asynchronous add, delete, update and get operations for tags. Each takes an untyped
 * parameter map and delivers a JSONObject reply through the callback instead of returning it.
 */
package com.obtaren.qwnote.paas.tag.rpc.service;

import com.selrovel.idl.client.RequestHandler;

import service.AlarmScheduler;

import java.util.Map;

import org.json.JSONObject;

import app.codec.TypeAlias;

@TypeAlias("DD")
public interface MinutesTagI extends AlarmScheduler {

    /**
     * The map's expected keys are not set by this interface.
     */
    public void addTag(Map<String, Object> params, RequestHandler<JSONObject> callBack);

    public void deleteTag(Map<String, Object> params, RequestHandler<JSONObject> callBack);

    public void updateTag(Map<String, Object> params, RequestHandler<JSONObject> callBack);

    public void getTag(Map<String, Object> params, RequestHandler<JSONObject> callBack);

}
