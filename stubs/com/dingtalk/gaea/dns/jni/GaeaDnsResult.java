// Part of the Gaea smart DNS stand-in (see GaeaDns): the addresses answered for a host.
package com.dingtalk.gaea.dns.jni;

import java.util.ArrayList;

public class GaeaDnsResult {
    public final ArrayList<GaeaDnsItem> address = new ArrayList<GaeaDnsItem>();
}
