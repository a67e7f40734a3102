/* Stand-in for the Honor Link-turbo kit's data types. */
package com.alibaba.dingtalk.platformagent.honor;

public final class LinkTurboConstant {
    public static class AppNetInfo {
        public int bwUl;
        public int bwDl;
        public int lateReq;
        public int tplReq;
    }

    public static class QoeInfo {
    }
}
