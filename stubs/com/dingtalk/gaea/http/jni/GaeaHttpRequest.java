// Stand-in (see com.dingtalk.gaea.http.GaeaHttp): a request handed to the Gaea HTTP engine.
package com.dingtalk.gaea.http.jni;

import java.util.List;

public class GaeaHttpRequest {
    public String url;
    public String method;
    public List<GaeaHttpHeader> headers;
    public String payload;
}
