/*
 * Declares two asynchronous client-log calls, upload and alarm, each taking a request model and
 * completing through a RequestHandler with no result value.
 */
package com.alibaba.wukong.idl.log.client;

import com.alibaba.wukong.idl.log.models.AlarmModel;
import com.alibaba.wukong.idl.log.models.UploadModel;
import com.selrovel.idl.client.RequestHandler;

import service.IService;

public interface ClientLogIService extends IService {
    /**
     * 日志上传
     */
    void upload(UploadModel request, RequestHandler<Void> handler);

    /**
     * 接受客户端错误时Alarm
     */
    void alarm(AlarmModel request, RequestHandler<Void> handler);
}
