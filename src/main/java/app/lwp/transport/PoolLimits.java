/*
 * The most slaver connections that ConnectionPool2 hands out at once for one connection mode.
 */
package app.lwp.transport;

public final class PoolLimits {
    /**
     * Two for every mode (1 plain requests, 2 and 3 whole and sliced uploads).
     */
    public static int limitFor(int mode) {
        return 2;
    }
}
