// Stand-in (see com.dingtalk.gaea.http.GaeaHttp): one header of a Gaea HTTP request or response.
package com.dingtalk.gaea.http.jni;

public class GaeaHttpHeader {
    private final String key;
    private final String value;

    public GaeaHttpHeader(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
