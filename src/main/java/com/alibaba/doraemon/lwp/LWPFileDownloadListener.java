package com.alibaba.doraemon.lwp;

import java.util.Map;

/**
 * Receives one LWP file download: each segment but the last in order through onProgress, the last
 * through onFinish, or a failure through onException. onExtraInfo carries the channel's details,
 * such as the "domain" that served the file.
 */
public interface LWPFileDownloadListener {
    void onProgress(LWPFileSegment segment, int progress);

    void onExtraInfo(boolean isSuccess, Map<String, String> extraInfo);

    void onFinish(LWPFileSegment segment);

    void onException(String errorCode, String errorMsg);
}
