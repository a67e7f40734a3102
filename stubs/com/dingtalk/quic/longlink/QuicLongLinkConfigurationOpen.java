// Stand-in for the QUIC engine's JNI layer (a native engine no registry serves): where a long link connects.
package com.dingtalk.quic.longlink;

public class QuicLongLinkConfigurationOpen {
    public String host;
    public int port;
    public MultiChannelTypeOpen channelType;

    public static QuicLongLinkConfigurationOpen getQuicLongLinkConfiguration() {
        return new QuicLongLinkConfigurationOpen();
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setChannelType(MultiChannelTypeOpen channelType) {
        this.channelType = channelType;
    }
}
