// Stand-in (see com.dingtalk.gaea.http.GaeaHttp): receives a Gaea HTTP request's progress and outcome.
package com.dingtalk.gaea.http.jni;

public interface GaeaHttpCallback {
    void onProgress(GaeaHttpStreamingResponse streamingResponse);

    void onSuccess(GaeaHttpResponse response);

    void onFailure(GaeaHttpError error);
}
