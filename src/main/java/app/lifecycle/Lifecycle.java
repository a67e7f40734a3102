/*
 * Extends lifecycle.Lifecycle with a no-op connect and a log tag taken from getLogger.
 */
package app.lifecycle;

public interface Lifecycle extends lifecycle.Lifecycle {

    default void connect() {
    }

    default LogTag getLogTag() {
        return getLogger();
    }
}
