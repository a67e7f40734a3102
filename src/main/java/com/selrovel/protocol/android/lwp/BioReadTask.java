/*
 * Reads one chunk per run from a BioConnection's input stream and hands it to the connection's
 * listeners. It marks itself stopped, ending the loop, once the connection leaves the connected
 * state or the stream ends.
 */
package com.selrovel.protocol.android.lwp;

import app.logging.LwpLog;
import app.scheduler.TaskExecutor;

import java.nio.ByteBuffer;

/**
 * 读取TCP包数据的循环Task
 * 仅应该由{@link BioConnection}进行调度驱动
 */
public final class BioReadTask extends TaskExecutor.Task {
    public final BioConnection connection;
    /**
     * Reused on every run, and listeners get a wrapped view of it, so they must use or copy the
     * bytes before the next read overwrites them.
     */
    public final byte[] readBuffer = new byte[4096];

    public BioReadTask(BioConnection connection) {
        super("tcp-bio-read", 0L);
        this.connection = connection;
    }

    @Override
    public final void run() {
        try {
            LwpLog.logInfoFormatted(connection.getLogger(), "[io] T_B loop read >> %s", connection.getKey());
            // Blocks until data arrives, the stream ends (-1), the socket is closed or the
            // ten-minute read timeout fires.
            int read = connection.inputStream.read(readBuffer);
            if (read != -1 && connection.state != 5) {
                for (Connection.ConnectionListener listener : connection.listeners) {
                    if (listener != null) {
                        listener.onMessage(connection, ByteBuffer.wrap(readBuffer, 0, read));
                    }
                }
            }
            // A chunk read just before close is dropped by the check above, but the loop still
            // stops here.
            if (connection.state != 4 || read == -1) {
                LwpLog.logInfoFormatted(connection.getLogger(), "[io] T_B read loop exit >> %s,", connection.toString());
                stopped = true;
            }
            if (read == -1) {
                LwpLog.logError(connection.getLogger(), "[io] T_B read -1 >> " + connection.toString());
                connection.close(new Connection.ReadDieException());
            }
        } catch (Throwable throwable) {
            LwpLog.logErrorWithThrowable(connection.getLogger(), "[io] T_B loop exception >> " + connection.toString(), throwable);
            stopped = true;
            connection.close(throwable);
        }
    }
}
