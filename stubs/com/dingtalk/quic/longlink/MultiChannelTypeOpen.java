// Stand-in for the QUIC engine's JNI layer (a native engine no registry serves): the channel kinds of a long link.
package com.dingtalk.quic.longlink;

public enum MultiChannelTypeOpen {
    KMULTICHANNELDEFAULT
}
