package com.alibaba.doraemon.lwp;

import java.util.Map;

/** The arguments of one download, with the request's business entity. */
public class LWPDownloadParams {
    public String uri;
    public long start;
    public long end;
    public boolean isLarge;
    public Map<String, String> authInfo;
    public Map<String, String> requestHeaders;
    public Object bizEntity;
}
