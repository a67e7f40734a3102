/*
 * A file transfer record: the unified schema plus the organisation, access point (idc, LWS
 * access, port), app state and network types around the transfer, and its wait, background,
 * retry and fragment figures.
 */
package com.alibaba.doraemon.impl.statistics.unify.model;

public class FileUnifyStatisticsModel extends UnifyStatisticsModel {
    public long orgId;
    public String idc;
    public String lwsAccess;
    public String port;
    public String backgroundCnt;
    public String resume;
    public String vpn;
    public String startNetWorkType;
    public String endNetWorkType;
    public String urlDomain;
    public String errorMsg;
    public long backgroundTime;
    public long waitTime;
    public int retryCount;
    public int frag;
}
