/*
 * One task instance drives a ConnectionBuilder's build loop. Each run, under the owner's lock,
 * creates a new LwpConnectionImpl, adds it to owner.pendingConnections, connects it to the next URI in
 * round-robin order and reschedules itself with the next STATE_CODES delay (seconds). The loop ends when
 * the owner stops running, 15 s pass since startTime, or the builder returns a connection with no
 * transport. The listener then hears of the failure outside the lock.
 */
package com.selrovel.protocol.android.lwp;

import android.os.SystemClock;
import android.text.TextUtils;

import java.net.URI;
import java.util.List;

import app.logging.LwpLog;
import app.scheduler.TaskExecutor;

public final class ConnectionBuildTask extends TaskExecutor.Task {
    public final long startTime;
    public final ConnectionBuilder owner;
    public final List uris;

    public ConnectionBuildTask(ConnectionBuilder owner, long startTime, List uris) {
        super("connection-build");
        this.owner = owner;
        this.startTime = startTime;
        this.uris = uris;
    }

    @Override
    public final void run() {
        // stalled stays 1 only when the window has expired with nothing pending and exhaustion not
        // yet signalled; exhausted becomes 1 when an invalid connection is the first to signal
        // exhaustion.
        int stalled = 1;
        int exhausted = 0;

        synchronized (owner) {
            if (!owner.building) {
                LwpLog.logInfoFormatted(owner.getLogger(),
                        "[builder] %s build no running and exit", owner.typeName());
                return;
            }

            if (SystemClock.elapsedRealtime() - startTime < 15000L) {
                LwpLog.logInfoFormatted(owner.getLogger(),
                        "[builder] %s build create for index %d", owner.typeName(), owner.attempts);

                LwpConnection2 connection = owner.createConnection();
                if (connection.transport != null) {
                    connection.addListener(owner.buildCallback);

                    owner.pendingConnections.add(connection);

                    // Post-increment, then wrap: with 3 URIs and attempts 2, uris[2] is used and
                    // attempts goes to 3 and then back to 0; uris must not be empty.
                    URI uri = (URI) uris.get(owner.attempts++);
                    if (owner.attempts >= uris.size()) {
                        owner.attempts = 0;
                    }

                    if (uri != null) {
                        connection.connect(uri);
                        LwpLog.logInfoFormatted(owner.getLogger(), "[builder] %s build to %s , total %d",
                                owner.typeName(), uri.toString(), owner.pendingConnections.size());

                        if (!TextUtils.isEmpty(null)) {
                            connection.reportEmptyCallback();
                        }
                    }

                    if (owner.building) {
                        int index = owner.failCount++;
                        // Intervals are in seconds, so an entry of 2 gives a 2000 ms delay;
                        // failCount, the interval index, wraps the same way attempts, the URI index, does.
                        long time = ConnectionBuilder.STATE_CODES[index] * 1000;
                        if (owner.failCount >= ConnectionBuilder.MAX_URI_COUNT) {
                            owner.failCount = 0;
                        }
                        // Cap the delay for IPv6 literal hosts at the start of the list
                        if (owner.attempts <= 1 && uri != null) {
                            String host = uri.getHost();
                            if (!TextUtils.isEmpty(host) && host.contains(":") && time > 600L) {
                                time = 600L;
                            }
                        }
                        LwpLog.logInfoFormatted(owner.getLogger(), "[builder] %s next build after %d", owner.typeName(), time);
                        this.delayMillis = time;
                        // Reusing this task with a new delayMillis keeps a single build loop per
                        // owner.
                        owner.taskExecutor.submit(this);
                    }
                    stalled = 0;
                } else {
                    LwpLog.logInfoFormatted(owner.getLogger(),
                            "[builder] %s connection invalid", owner.typeName());
                    owner.building = false;

                    if (!owner.completed) {
                        owner.completed = true;
                        ConnectionBuilder.stopBuildTimer(owner);
                        exhausted = 1;
                    }
                    stalled = 0;
                }
            } else {
                LwpLog.logInfoFormatted(owner.getLogger(),
                        "[builder] %s build conn timeout %d", owner.typeName(), 15000);

                owner.building = false;

                if (owner.pendingConnections.isEmpty() && !owner.completed) {
                    owner.completed = true;
                    ConnectionBuilder.stopBuildTimer(owner);
                } else {
                    stalled = 0;
                }
            }
        }

        if (stalled != 0 || exhausted != 0) {
            Connection.ConnectionListener listener = owner.callback;
            if (listener != null) {
                Throwable cause = owner.failedCause;
                if (cause == null) {
                    // owner.failedCause comes first; otherwise the window timeout reports
                    // connectTimeoutError and an invalid connection reports stopError.
                    cause = stalled != 0 ? Connection.connectTimeoutError : Connection.stopError;
                }
                listener.onError(owner.failedConnection, cause);

                // Clearing both means a later run finds no listener, so the error is delivered at
                // most once.
                owner.failedConnection = null;
                owner.callback = null;
            }
        }
    }
}
