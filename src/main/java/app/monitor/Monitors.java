/*
 * The RPC monitor the LWP client reports to; null while none is installed.
 */
package app.monitor;

public final class Monitors {
    public static volatile RpcMonitor current;
}
