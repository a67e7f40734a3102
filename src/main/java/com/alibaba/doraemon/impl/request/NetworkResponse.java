/*
 * What the network gave for one request: status code, whether the body was read, the body in a
 * pooled buffer, the error code of the read (BasicNetwork.Content) and the headers.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.image.memory.PooledByteBuffer;

import java.util.Map;

public class NetworkResponse {
    public final int statusCode;
    public final boolean isSuccess;
    public final PooledByteBuffer data;
    public final int errorCode;
    public final Map<String, String> headers;
    /** The number of body bytes read for this response. */
    public long contentDownloadSize;

    public NetworkResponse(int statusCode, boolean isSuccess, PooledByteBuffer data, int errorCode,
                           Map<String, String> headers) {
        this.statusCode = statusCode;
        this.isSuccess = isSuccess;
        this.data = data;
        this.errorCode = errorCode;
        this.headers = headers;
        this.contentDownloadSize = data == null ? 0 : data.size();
    }

    /** Status, read error code and the start of the body, for error reports. */
    public String toErrorMsg() {
        StringBuilder msg = new StringBuilder("statusCode:").append(statusCode).append(",errorCode:").append(errorCode);
        if (data != null && !data.isClosed()) {
            byte[] body = new byte[Math.min(data.size(), 512)];
            data.read(0, body, 0, body.length);
            msg.append(",body:").append(new String(body));
        }
        return msg.toString();
    }
}
