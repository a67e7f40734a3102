/*
 * Detects the local IP stack from the interfaces' addresses: 1 for IPv4 only, 3 for IPv6 only,
 * 4 for both and 0 when no usable address is found.
 */
package com.selrovel.protocol.ipstack;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public final class IpStackDetectTool {
    public static int detectLocalIpStackJava() {
        boolean v4 = false;
        boolean v6 = false;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down, and loopback interfaces, are skipped before their
                // addresses are read.
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress inet : Collections.list(nif.getInetAddresses())) {
                    // Loopback, link-local and wildcard addresses never count toward either stack.
                    if (inet.isLoopbackAddress() || inet.isLinkLocalAddress() || inet.isAnyLocalAddress()) {
                        continue;
                    }
                    if (inet instanceof Inet4Address) {
                        v4 = true;
                    } else if (inet instanceof Inet6Address && !inet.isSiteLocalAddress()) {
                        v6 = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception gives 0, even if an address was already seen.
            return 0;
        }
        // For example, v6 alone gives 3, and v4 with v6 gives 4.
        return v4 && v6 ? 4 : v6 ? 3 : v4 ? 1 : 0;
    }
}
