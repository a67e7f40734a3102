/*
 * Holds three flags and a data count for one sync push.
 */
package app.sync.model;

public final class SyncPushStatus {
    public boolean tooLong2;
    public boolean reconnect;
    public boolean hasMore;
    public int dataCount;
}
