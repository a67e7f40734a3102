/*
 * Client interface that switches to an integer state and reports completion through a
 * RequestHandler with no result value.
 */
package com.alibaba.wukong.idl.trace.client;

import com.selrovel.idl.client.RequestHandler;

import scheduler.AlarmScheduler;

public interface AppStatusService extends AlarmScheduler {
    void switchTo(Integer state, RequestHandler<Void> handler);
}
