// Stand-in (see com.dingtalk.gaea.http.GaeaHttp): why a Gaea HTTP request failed.
package com.dingtalk.gaea.http.jni;

/**
 * Holds a failed request's status, code and reason exactly as constructed.
 */
public class GaeaHttpError {
    private final int status;
    private final String code;
    private final String reason;

    public GaeaHttpError(int status, String code, String reason) {
        this.status = status;
        this.code = code;
        this.reason = reason;
    }

    public int getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "GaeaHttpError{status=" + status + ", code=" + code + ", reason=" + reason + '}';
    }
}
