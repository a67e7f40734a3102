/*
 * The timing and outcome record of one request, filled in by the stages it passes; kept on the
 * request under StatModelHelper.TAG_STAT_MODEL.
 */
package com.alibaba.doraemon.track;

public class StatModel {
    /** Where the data came from: 3 memory cache, 4 disk cache, 5 network. */
    public int hitFrom;
    /** How it was carried: 1 HTTP, 6 local thumbnail, others for LWP. */
    public int protocol;
    /** Bit 0x01: host rewritten, 0x02: host degraded after a failure. */
    public int rewriteState;
    public boolean downGrade;
    public long acquireTimeStamp;
    public long dispatcherTimeStamp;
    public long firstSegmentTimeStamp;
    public long endSegmentTimeStamp;
    public long preCompleteRequestTimeStamp;
    public long postCompleteRequestTimeStamp;
    public long size;
    public String tag;
    public String perfTag;
    public String errorCode;
    public String errorMsg;
    public boolean lwpSuccess;
    public String lwpDomain;
    public String lwpStatusCode;
    public String imgFormat;
    public int imgWidth;
    public int imgHeight;
}
