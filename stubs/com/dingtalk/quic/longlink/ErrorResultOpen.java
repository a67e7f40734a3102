// Stand-in for the QUIC engine's JNI layer (a native engine no registry serves): a failed long link's result.
package com.dingtalk.quic.longlink;

public class ErrorResultOpen {
    public String reason;
    public int status;
    public String code;

    public String getReason() {
        return reason;
    }

    public int getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "ErrorResult{status=" + status + ", code=" + code + ", reason=" + reason + '}';
    }
}
