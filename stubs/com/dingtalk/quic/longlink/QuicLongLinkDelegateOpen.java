// Stand-in for the QUIC engine's JNI layer (a native engine no registry serves): the delegate a long link reports to.
package com.dingtalk.quic.longlink;

public interface QuicLongLinkDelegateOpen {
}
