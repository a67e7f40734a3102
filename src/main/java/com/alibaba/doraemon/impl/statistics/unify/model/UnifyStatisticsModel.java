/*
 * One record of the unified statistics schema: the dimensions as strings (result "Y" or "N"),
 * cost and start time in milliseconds, sizes in bytes, rate in bytes per millisecond, and four
 * reserve dimensions and measures.
 */
package com.alibaba.doraemon.impl.statistics.unify.model;

public class UnifyStatisticsModel {
    public String version = "";
    public String bizType = "";
    public String subType = "";
    public String mime = "";
    public String vipFlag = "";
    public String channelType;
    public String result = "";
    public String statusCode = "";
    public String errorCode = "";
    public String unique;
    public String background = "false";
    public String networkChange = "false";
    public String dimenRes1 = "";
    public String dimenRes2 = "";
    public String dimenRes3 = "";
    public String dimenRes4 = "";

    public long startTime;
    public long cost;
    public double rate;
    public long totalSize;
    public long transferSize;
    public double measureRes1;
    public double measureRes2;
    public double measureRes3;
    public double measureRes4;
}
