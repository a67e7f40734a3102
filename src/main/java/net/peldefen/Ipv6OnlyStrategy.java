/*
 * IPv6-first policy that still falls back to IPv4 addresses when no IPv6 address exists. It stays
 * in place for six nextStrategy calls and switches to IPv4-only on the seventh.
 */
package net.peldefen;

import app.logging.LwpLog;
import app.router.Vip;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class Ipv6OnlyStrategy extends IpStackStrategy {
    public int retryCount = 0;

    @Override
    public final String getName() {
        return "Ipv6OnlyStrategy";
    }

    @Override           //选择主 IP
    public final AddressCandidate pickPrimary(List<String> ipv4List, List<String> ipv6List) {
        if (ipv6List!= null && !ipv6List.isEmpty()) {
            return new AddressCandidate(ipv6List.get(0), true);
        }
        if (ipv4List == null || ipv4List.isEmpty()) {
            return null;
        }
        return new AddressCandidate(ipv4List.get(0), false);
    }

    @Override
    public final int getMode() {
        return 2;
    }

    @Override
    public final ArrayList buildCandidates(List<String> ipv4List, List<String> ipv6List) {
        // The IPv4 list is used only when there is no IPv6 address at all. The result is null when
        // both lists are null or empty.
        ArrayList ipv6Candidates = wrapAddresses(ipv6List, true);
        if (ipv6Candidates == null) {
            ipv6Candidates = wrapAddresses(ipv4List, false);
        }
        return ipv6Candidates;
    }

    @Override
    public final boolean supportsIpv6() {
        return true;
    }

    @Override
    public final ArrayList orderCandidates(LinkedList<Vip> vips) {
        // vips and its elements must not be null. If any vip is marked IPv6, only the IPv6
        // ones are returned, in input order; otherwise the whole list is copied.
        ArrayList ipv6Vips = new ArrayList(vips.size());
        for (Vip vip : vips) {
            if (vip.ipv6) {
                ipv6Vips.add(vip);
            }
        }
        return ipv6Vips.isEmpty() ? new ArrayList(vips) : ipv6Vips;
    }

    @Override
    public final IpStackStrategy nextStrategy() {
        // Calls with retryCount from 0 to 5 keep this policy. The call that finds 6 resets the
        // count to 0.
        if (retryCount < 6) {
            retryCount++;
            LwpLog.logInfo("[Ipv6OnlyStrategy] strategy not change");
            return this;
        }
        retryCount = 0;
        return new Ipv4OnlyStrategy();
    }
}
