/*
 * Declares two IDL remote calls for log delivery: uploadLogs sends a LogUploadRequest that names a
 * media item, and commitLogs sends batched log lines in a LogCommitRequest. Each reply reaches the
 * caller only through its RequestHandler.
 */
package com.alibaba.android.holmes.loghub.client;

import com.alibaba.android.holmes.loghub.models.LogCommitRequest;
import com.alibaba.android.holmes.loghub.models.LogCommitResponse;
import com.alibaba.android.holmes.loghub.models.LogUploadRequest;
import com.alibaba.android.holmes.loghub.models.LogUploadResponse;
import com.selrovel.idl.client.RequestHandler;

import idl.IdlClientService;

import app.codec.TypeAlias;

@TypeAlias(value = "DD")
public interface LogHubUploadIService extends IdlClientService {

    void uploadLogs(LogUploadRequest request, RequestHandler<LogUploadResponse> handler);


    void commitLogs(LogCommitRequest request, RequestHandler<LogCommitResponse> handler);

}
