// Stand-in (see com.dingtalk.gaea.http.GaeaHttp): how the Gaea HTTP engine runs one request.
package com.dingtalk.gaea.http.jni;

public class GaeaHttpConfig {
    public boolean isStreaming;
    public int timeout;
}
