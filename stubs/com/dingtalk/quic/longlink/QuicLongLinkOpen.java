// Stand-in for the QUIC engine's JNI layer (a native engine no registry serves): one long link. With no library, connect
// throws, which its caller reports as a failed connect; a write on a link that never opened is dropped.
package com.dingtalk.quic.longlink;

public class QuicLongLinkOpen {
    public QuicLongLinkDelegateOpen delegate;

    public static QuicLongLinkOpen getQuicLongLink() {
        return new QuicLongLinkOpen();
    }

    public void setDelegate(QuicLongLinkDelegateOpen delegate) {
        this.delegate = delegate;
    }

    public void connect(QuicLongLinkConfigurationOpen configuration) {
        throw new IllegalStateException("quic library not loaded");
    }

    public void writeAck(String linkId, byte[] data, int length) {
    }

    public void writeRequest1(byte[] data, int length, RequestPriorityOpen priority) {
    }

    public void close() {
    }

    public void reset() {
    }

    public String linkId() {
        return null;
    }

    public String linkInfo() {
        return "";
    }
}
