/*
 * A DNS the host app supplies through RequestConfig: which hosts it answers for, and their
 * addresses as text.
 */
package com.alibaba.doraemon.impl.request.http.dns;

public interface IRequestDns {
    boolean isSupport(String host);

    String[] getIpByHostAsync(String host);
}
