package com.alibaba.doraemon.lwp;

/**
 * One piece of a file that the LWP file downloader delivers: the inclusive byte range start..end
 * of a file of getTotalLength bytes, and its data.
 */
public interface LWPFileSegment {
    long getStart();

    long getEnd();

    int getTotalLength();

    byte[] getData();

    /** The whole file's crc64 (ECMA-182) in decimal, or null when the server sent none. */
    String getCrc64();

    /** Stops the download that this segment belongs to; no later segments are delivered. */
    void cancel();
}
