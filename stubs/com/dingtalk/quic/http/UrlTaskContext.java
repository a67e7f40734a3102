// Stand-in for the QUIC engine's JNI layer (a native engine no registry serves): an HTTP task over QUIC and its listener.
package com.dingtalk.quic.http;

public class UrlTaskContext {
    public interface OnUrlTaskListener {
    }
}
