// Part of the Gaea smart DNS stand-in (see GaeaDns): which service a lookup is for.
package com.dingtalk.gaea.dns.jni;

public enum DnsType {
    TYPE_HTTP
}
