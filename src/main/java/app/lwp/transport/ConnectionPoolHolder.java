/*
 * Process-wide slot for the ConnectionPool2 set through setPool. LwpConnection reads it when it
 * has no pool of its own, and it stays null until set.
 */
package app.lwp.transport;

/**
 * Static holder for the connection pool, read by LwpConnection.
 */
public final class ConnectionPoolHolder {

    public static final ConnectionPoolHolder INSTANCE = new ConnectionPoolHolder();

    public ConnectionPool2 pool;

    public final void setPool(ConnectionPool2 pool) {
        this.pool = pool;
    }
}
