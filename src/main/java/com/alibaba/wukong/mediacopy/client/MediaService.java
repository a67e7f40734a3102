/*
 * Client interface for an asynchronous media copy: the request carries media ids, extensions and a
 * business type, and the MediaCopyResponse arrives through the RequestHandler.
 */
package com.alibaba.wukong.mediacopy.client;

import com.alibaba.wukong.mediacopy.models.MediaCopyRequest;
import com.alibaba.wukong.mediacopy.models.MediaCopyResponse;
import com.selrovel.idl.client.RequestHandler;

import scheduler.AlarmScheduler;

public interface MediaService extends AlarmScheduler {
    void copyMediaId(MediaCopyRequest request, RequestHandler<MediaCopyResponse> handler);
}
