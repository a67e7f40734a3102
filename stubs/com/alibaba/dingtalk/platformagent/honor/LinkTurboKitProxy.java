/* Stand-in for the Honor Link-turbo kit: the kit is absent, so init fails and no QoE is known. */
package com.alibaba.dingtalk.platformagent.honor;

public final class LinkTurboKitProxy {
    private static final LinkTurboKitProxy INSTANCE = new LinkTurboKitProxy();

    public interface LinkTurboListener {
    }

    public static LinkTurboKitProxy getInstance() {
        return INSTANCE;
    }

    public boolean init(LinkTurboListener listener) {
        return false;
    }

    public void registerAppToLinkTurboKit() {
    }

    public void setNetworkStateRequirement(LinkTurboConstant.AppNetInfo appNetInfo) {
    }

    public LinkTurboConstant.QoeInfo getNetworkQoEInfo(int uid) {
        return null;
    }
}
