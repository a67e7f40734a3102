/*
 * Stages of a request between queueing and delivery, keyed by the request key, for a listener
 * that RequestEnv holds.
 */
package com.alibaba.doraemon.impl.request.statistics;

public interface IDispatchCallback {
    void onRequestWait(String requestKey);

    void onRequestTriggered(String requestKey);

    void onRequestLaunch(String requestKey);

    void onDispatch(String requestKey);

    void onRequestDelivery(String requestKey);

    void onRequestFinish(String requestKey);

    void onRequestCancel(String requestKey);
}
