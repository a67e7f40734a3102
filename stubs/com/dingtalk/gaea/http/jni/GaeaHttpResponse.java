// Stand-in (see com.dingtalk.gaea.http.GaeaHttp): a whole answer from the Gaea HTTP engine.
package com.dingtalk.gaea.http.jni;

import java.util.List;

/**
 * Fields are never set here; getters give only null or 0.
 */
public class GaeaHttpResponse {
    private String requestId;
    private int status;
    private String reason;
    private List<GaeaHttpHeader> headers;
    private byte[] payload;

    public String getRequestId() {
        return requestId;
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public List<GaeaHttpHeader> getHeaders() {
        return headers;
    }

    public byte[] getPayload() {
        return payload;
    }
}
