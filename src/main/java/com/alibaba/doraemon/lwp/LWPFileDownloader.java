package com.alibaba.doraemon.lwp;

/**
 * The LWP file downloader that the host registers as the "LWPFILEDOWNLOADER" artifact. It runs on
 * the LWP connection, so its session id also authenticates the HTTP fallback.
 */
public interface LWPFileDownloader {
    String getSessionId();

    /** Hands a segment that has been consumed back to the downloader for reuse. */
    void release(LWPFileSegment segment);
}
