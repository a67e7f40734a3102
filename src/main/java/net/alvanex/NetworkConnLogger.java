/*
 * Small wrappers that send messages to the platform trace logger at debug, info, warn and error
 * levels, all under one fixed tag.
 */
package net.alvanex;

import com.alipay.mobile.common.logging.api.LoggerFactory;

public final class NetworkConnLogger {
    public static final void debug(String message) {
        LoggerFactory.getTraceLogger().debug("RigorousNetworkConnRecv", message);
    }

    /**
     * The caller gives no message here: the throwable is logged at error level with a fixed
     * onReceive exception prefix.
     */
    public static final void logException(Throwable error) {
        LoggerFactory.getTraceLogger().error("RigorousNetworkConnRecv", "onReceive exception:", error);
    }

    public static final void info(String message) {
        LoggerFactory.getTraceLogger().info("RigorousNetworkConnRecv", message);
    }

    public static final void warn(String message) {
        LoggerFactory.getTraceLogger().warn("RigorousNetworkConnRecv", message);
    }
}
