/*
 * Raises a sync misuse error, with its messages and the place it was found, on the thread that runs it.
 */
package sync;

public final class SyncErrorEvent implements Runnable {
    public final String[] messages;
    public final Throwable cause;

    public SyncErrorEvent(String[] messages, Throwable cause) {
        this.messages = messages;
        this.cause = cause;
    }

    @Override
    public void run() {
        throw new IllegalStateException(String.join(" ", messages), cause);
    }
}
