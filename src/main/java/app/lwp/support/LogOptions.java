/*
 * Holds the LWP client's current connection; each caller reads it under the connection type it uses.
 */
package app.lwp.support;

public final class LogOptions {
    public static final LogOptions INSTANCE = new LogOptions();

    public volatile Object connection;

    public static LogOptions getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <T> T getConnection() {
        return (T) connection;
    }
}
