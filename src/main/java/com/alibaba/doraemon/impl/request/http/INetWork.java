/*
 * An HTTP stack the chain sends the request over: performRequest returns the server's raw
 * response, release frees what the last call still holds.
 */
package com.alibaba.doraemon.impl.request.http;

import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.http.model.VolleyRequestExt;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface INetWork {
    HttpResponse performRequest(VolleyRequestExt request) throws IOException, VolleyError;

    void release();
}
