/*
 * Outcome of a proxy start: when success is true, address and port give the SOCKS endpoint the
 * dispatcher routes through, and toString omits the credentials.
 */
package com.alibaba.doraemon.impl.request.basechain.dispatcher.httpproxy;

public class RequestHttpProxyStartResult {
    public String address;
    public int port;

    public String userName;
    public String password;

    public boolean success;

    @Override
    public String toString() {
        return "RequestProxyStartResult{" +
                "address='" + address + '\'' +
                ", port=" + port +
                ", success=" + success +
                '}';
    }
}
