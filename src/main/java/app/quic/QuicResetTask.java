/*
 * Runs on the connection's dispatcher after onError: it resets the long link and then clears the
 * dispatcher's queued tasks, reaching both through QuicConnectionImpl's static accessors. Its null
 * checks let it run even when either is missing.
 */
package app.quic;

import app.logging.LwpLog;
import app.scheduler.TaskExecutor;

public final class QuicResetTask extends TaskExecutor.Task {
    public final QuicConnectionImpl connection;

    public QuicResetTask(QuicConnectionImpl connection) {
        super("quic-reset");
        this.connection = connection;
    }

    @Override
    public final void run() {
        LwpLog.logInfo(this.connection.getLogTag(), "[quic] conn reset");
        if (QuicConnectionImpl.getLongLink(connection) != null) {
            QuicConnectionImpl.getLongLink(connection).reset();
        }

        if (QuicConnectionImpl.getDispatcher(connection) != null) {
            QuicConnectionImpl.getDispatcher(connection).clear();
        }
    }
}
