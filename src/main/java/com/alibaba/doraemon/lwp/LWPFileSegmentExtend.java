package com.alibaba.doraemon.lwp;

/** A segment that also tells whether its file was sent compressed for a satellite network. */
public interface LWPFileSegmentExtend extends LWPFileSegment {
    boolean isSatelliteCompress();
}
