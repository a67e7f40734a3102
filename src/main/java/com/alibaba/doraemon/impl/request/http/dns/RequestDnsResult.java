/*
 * What one DNS source answered for a host: the addresses (empty when it had none) and the
 * source's name for the logs.
 */
package com.alibaba.doraemon.impl.request.http.dns;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class RequestDnsResult {
    public List<InetAddress> mDnsIpList = new ArrayList<InetAddress>();
    public String mSource;

    public boolean isSuccess() {
        return mDnsIpList != null && !mDnsIpList.isEmpty();
    }
}
