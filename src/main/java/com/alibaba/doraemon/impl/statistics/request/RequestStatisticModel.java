/*
 * One request's record in RequestStatistic: its url, biz type, channel, outcome and the
 * elapsedRealtime stamps of its stages.
 */
package com.alibaba.doraemon.impl.statistics.request;

class RequestStatisticModel {
    String url;
    String bizType;
    String channel;
    boolean success;
    String errorCode;
    String errorMsg;
    long startTime;
    long startTriggerTime;
    long startLaunchTime;
    long startDispatchTime;
    long startCallServerTime;
    long endCallServerTime;
    long endTime;
}
