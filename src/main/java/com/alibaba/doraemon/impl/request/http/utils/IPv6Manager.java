/*
 * Whether this device can reach IPv6 hosts now: it has a global IPv6 address (the local IP stack
 * is IPv6-only or dual).
 */
package com.alibaba.doraemon.impl.request.http.utils;

import com.selrovel.protocol.ipstack.IpStackDetectTool;

public final class IPv6Manager {
    private static final IPv6Manager INSTANCE = new IPv6Manager();

    public static IPv6Manager getInstance() {
        return INSTANCE;
    }

    public boolean isIpV6Support() {
        int stack = IpStackDetectTool.detectLocalIpStackJava();
        return stack == 3 || stack == 4;
    }
}
