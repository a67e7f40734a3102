// Part of the Gaea smart DNS stand-in (see GaeaDns): one answered address.
package com.dingtalk.gaea.dns.jni;

public class GaeaDnsItem {
    public String ip;
}
