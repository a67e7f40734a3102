/*
 * Two calls, each answering through a RequestHandler. Both take the same three fields: biz type,
 * file name and extension. The first answers with OSS upload info, and the second with a resource
 * URL.
 */
package com.obtaren.qwnote.rpc.upload;

import com.selrovel.idl.client.RequestHandler;

import scheduler.AlarmScheduler;

public interface QwenNoteFileI extends AlarmScheduler {
    void requestCommonFileUpload(RequestCommonFileUploadRequestModel request, RequestHandler<RequestCommonFileUploadResultModel> handler);

    void commitCommonFile(CommitCommonFileRequestModel request, RequestHandler<CommitCommonFileResultModel> handler);
}
