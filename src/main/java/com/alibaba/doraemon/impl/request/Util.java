/*
 * Logging helper of the network dispatchers.
 */
package com.alibaba.doraemon.impl.request;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.utils.CommonUtils;

public class Util {
    /** Logs the pieces joined, under the network tag. */
    public static void networkLog(String... pieces) {
        DoraemonLog.outLogDebug("network", CommonUtils.getAppendString((Object[]) pieces));
    }
}
