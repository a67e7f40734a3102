/*
 * Declares an IDL remote call that sends an endpoint log request, made of a URL and a context map,
 * and delivers the EndpointLogResponse to the given RequestHandler instead of returning it.
 */
package com.alibaba.android.holmes.loghub.client;

import com.alibaba.android.holmes.loghub.models.EndpointLogRequest;
import com.alibaba.android.holmes.loghub.models.EndpointLogResponse;
import com.selrovel.idl.client.RequestHandler;

import idl.IdlBaseService;

import app.codec.MessageAlias;
import app.codec.TypeAlias;
import app.codec.IdlMethod;

@TypeAlias(value = "DD")
@MessageAlias(value = "HolmesEndpointLogUpload")
public interface HolmesEndpointLogUploadService extends IdlBaseService {

    @IdlMethod
    void logUpload(EndpointLogRequest req, RequestHandler<EndpointLogResponse> handler);

}
