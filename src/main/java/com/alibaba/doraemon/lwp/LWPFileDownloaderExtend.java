package com.alibaba.doraemon.lwp;

import java.util.Map;

/**
 * A downloader that starts downloads of a uri from byte start to end (-1: to the end of the file),
 * stoppable through the controller T.
 */
public interface LWPFileDownloaderExtend<T> extends LWPFileDownloader {
    void download(String uri, long start, long end, boolean isLarge, Map<String, String> authInfo,
                  LWPFileDownloadListener listener, T controller, Map<String, String> requestHeaders);

    void download(LWPDownloadParams params, LWPFileDownloadListener listener, T controller);
}
