/*
 * Told of a data fetch: its progress, then the body stream, or an error code and message.
 */
package com.alibaba.doraemon.request;

import java.io.InputStream;

public interface RequestDataCallback {
    void onLoadProgress(int progress, long total);

    void onLoadSuccess(InputStream stream);

    void onLoadFailed(String errorCode, String errorMessage);
}
