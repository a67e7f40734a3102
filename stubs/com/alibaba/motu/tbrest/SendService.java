// Stand-in for the crash reporter's send service: holds the build id reports would carry.
package com.alibaba.motu.tbrest;

public class SendService {
    private static final SendService INSTANCE = new SendService();
    public volatile String buildId;

    public static SendService getInstance() {
        return INSTANCE;
    }
}
