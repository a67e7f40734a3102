/*
 * Dual-stack policy that leads with IPv6 but places the first IPv4 addresses right after the first
 * IPv6 entry. It puts IPv6 vips first, with up to three IPv4 vips placed after the first
 * IPv6 one. After two calls to nextStrategy that keep it in place, the third call switches to
 * IPv4-only.
 */
package net.peldefen;

import app.logging.LwpLog;
import app.lwp.support.LwpFeatureConfig;
import app.router.Vip;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class DualStackStrategy extends IpStackStrategy {
    public int retryCount = 0;

    @Override
    public final String getName() {
        return "DualStackStrategy";
    }

    /**
     * Takes the first IPv6 address if there is one, otherwise the first IPv4 address. It returns
     * null when both lists are null or empty.
     */
    @Override
    public final AddressCandidate pickPrimary(List<String> ipv4List, List<String> ipv6List) {
        if (ipv6List != null && !ipv6List.isEmpty()) {
            return new AddressCandidate(ipv6List.get(0), true);
        }
        if (ipv4List != null && !ipv4List.isEmpty()) {
            return new AddressCandidate(ipv4List.get(0), false);
        }
        return null;
    }

    @Override
    public final int getMode() {
        return 3;
    }

    /**
     * Unlike wrapAddresses, this never returns null. With no addresses at all it returns an empty
     * list, and with no IPv4 it returns the IPv6 candidates unchanged.
     */
    @Override
    public final ArrayList buildCandidates(List<String> ipv4List, List<String> ipv6List) {
        Boolean interleave = LwpFeatureConfig.routeSaveOptEnabled;
        final int ipv4Size = ipv4List != null ? ipv4List.size() : 0;        //ipv4大小
        ArrayList ipv6Candidates = IpStackStrategy.wrapAddresses(ipv6List, true);   //构建ipv6候选对象
        if (ipv6Candidates == null) {
            ipv6Candidates = new ArrayList(ipv4Size);
        }
        if (ipv4Size > 0) {
            String address;
            AddressCandidate candidate;
            final int ipv6Size = ipv6Candidates.size();
            for (int idx = 0; idx < ipv4Size; ++idx) {
                address = ipv4List.get(idx);
                candidate = new AddressCandidate(address, false);
                // Each insert grows the list by one, so position idx+1 is always in range.
                // Example: IPv6 [A,B] with IPv4 [a,b,c,d] gives [A,a,b,c,B,d]. With no IPv6, the
                // IPv4 addresses are appended in order.
                if (ipv6Size < 1 || idx >= 3) {
                    ipv6Candidates.add(candidate);
                } else {
                    ipv6Candidates.add(idx + 1, candidate);         //添加在ipv6后
                }
            }
        }
        return ipv6Candidates;
    }

    @Override
    public final boolean supportsIpv6() {
        return true;
    }

    @Override
    public final ArrayList orderCandidates(LinkedList<Vip> vips) {
        if (null == vips) {
            return null;
        }
        Boolean interleave = LwpFeatureConfig.routeSaveOptEnabled;

        ArrayList sortedVips = null;
        List ipv6Vips = null;
        Iterator iterator = vips.iterator();
        while (iterator.hasNext()) {
            Vip vip = (Vip) iterator.next();
            if (vip == null) {
                continue;
            }
            if (vip.ipv6) {
                if (ipv6Vips == null) {
                    ipv6Vips = new ArrayList();
                }
                ipv6Vips.add(vip);
                continue;
            }
            if (sortedVips == null) {
                sortedVips = new ArrayList();
            }
            sortedVips.add(vip);
        }

        // When no vip is IPv6, the whole input is copied, including any null entries the loop
        // skipped.
        if (ipv6Vips == null || ipv6Vips.isEmpty()) {
            return new ArrayList(vips);
        }

        final int sortedVipsSize = sortedVips != null ? sortedVips.size() : 0;
        if (sortedVipsSize > 0) {
            Vip sortedVip;
            for (int idx = 0; idx < sortedVipsSize; ++idx) {
                sortedVip = (Vip) sortedVips.get(idx);
                // Example: IPv6 [F1,F2] with IPv4 [H1,H2,H3,H4] gives [F1,H1,H2,H3,F2,H4].
                // ipv6Vips is not empty here, so idx+1 is always a valid position.
                if (idx < 3) {
                    //排序
                    ipv6Vips.add((idx + 1), sortedVip);
                } else {
                    ipv6Vips.add(sortedVip);
                }
            }
        }
        return (ArrayList) ipv6Vips;
    }

    @Override
    public final IpStackStrategy nextStrategy() {
        // Calls made with retryCount at 0 or 1 keep this policy. The call that finds 2 resets the
        // count and switches.
        if (retryCount < 2) {
            retryCount++;
            LwpLog.logInfo("[DualStackStrategy] strategy not change");
            return this;
        }
        retryCount = 0;
        LwpLog.logInfo("[DualStackStrategy] strategy to v4-only");
        return new Ipv4OnlyStrategy();
    }
}
