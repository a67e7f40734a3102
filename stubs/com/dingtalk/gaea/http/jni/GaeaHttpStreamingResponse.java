// Stand-in (see com.dingtalk.gaea.http.GaeaHttp): one chunk of a streamed Gaea HTTP answer.
package com.dingtalk.gaea.http.jni;

public class GaeaHttpStreamingResponse {
    public byte[] buffer;
    private long currentBytes;
    private long totalBytes;

    public long getCurrentBytes() {
        return currentBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
