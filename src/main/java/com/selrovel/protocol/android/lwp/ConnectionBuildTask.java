/*
 * One task instance drives a SlaverConnector's build loop. Each run, under the owner's lock,
 * creates a new LwpConnectionImpl, adds it to owner.pending, connects it to the next URI in
 * round-robin order and reschedules itself with the next BUILD_INTERVALS delay. The loop ends when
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
    public final SlaverConnector owner;
    public final List uris;

    public ConnectionBuildTask(SlaverConnector owner, long startTime, List uris) {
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
            if (!owner.running) {
                LwpLog.logInfoFormatted(owner.getLogger(),
                        "[builder] %s build no running and exit", owner.getKey());
                return;
            }

            if (SystemClock.elapsedRealtime() - startTime < 15000L) {
                LwpLog.logInfoFormatted(owner.getLogger(),
                        "[builder] %s build create for index %d", owner.getKey(), owner.uriIndex);

                LwpConnectionImpl connection = owner.newBuilder();
                if (connection.transport != null) {
                    connection.sendErrorResponse(owner.request);

                    owner.pending.add(connection);

                    // Post-increment, then wrap: with 3 URIs and uriIndex 2, uris[2] is used and
                    // uriIndex goes to 3 and then back to 0; uris must not be empty.
                    URI uri = (URI) uris.get(owner.uriIndex++);
                    if (owner.uriIndex >= uris.size()) {
                        owner.uriIndex = 0;
                    }

                    if (uri != null) {
                        connection.connect(uri);
                        LwpLog.logInfoFormatted(owner.getLogger(), "[builder] %s build to %s , total %d",
                                owner.getKey(), uri.toString(), owner.pending.size());

                        if (!TextUtils.isEmpty(null)) {
                            connection.reportEmptyCallback();
                        }
                    }

                    if (owner.running) {
                        int index = owner.intervalIndex++;
                        // Intervals are in seconds, so an entry of 2 gives a 2000 ms delay;
                        // intervalIndex wraps the same way uriIndex does.
                        long time = SlaverConnector.BUILD_INTERVALS[index] * 1000;
                        if (owner.intervalIndex >= SlaverConnector.BUILD_INTERVAL_COUNT) {
                            owner.intervalIndex = 0;
                        }
                        // Cap the delay for IPv6 literal hosts at the start of the list
                        if (owner.uriIndex <= 1 && uri != null) {
                            String host = uri.getHost();
                            if (!TextUtils.isEmpty(host) && host.contains(":") && time > 600L) {
                                time = 600L;
                            }
                        }
                        LwpLog.logInfoFormatted(owner.getLogger(), "[builder] %s next build after %d", owner.getKey(), time);
                        this.delayMillis = time;
                        // Reusing this task with a new delayMillis keeps a single build loop per
                        // owner.
                        owner.executor.execute(this);
                    }
                    stalled = 0;
                } else {
                    LwpLog.logInfoFormatted(owner.getLogger(),
                            "[builder] %s connection invalid", owner.getKey());
                    owner.running = false;

                    if (!owner.exhausted) {
                        owner.exhausted = true;
                        SlaverConnector.notifyExhausted(owner);
                        exhausted = 1;
                    }
                    stalled = 0;
                }
            } else {
                LwpLog.logInfoFormatted(owner.getLogger(),
                        "[builder] %s build conn timeout %d", owner.getKey(), 15000);

                owner.running = false;

                if (owner.pending.isEmpty() && !owner.exhausted) {
                    owner.exhausted = true;
                    SlaverConnector.notifyExhausted(owner);
                } else {
                    stalled = 0;
                }
            }
        }

        if (stalled != 0 || exhausted != 0) {
            Connection.ConnectionListener listener = owner.listener;
            if (listener != null) {
                Throwable cause = owner.lastError;
                if (cause == null) {
                    // owner.lastError comes first; otherwise the window timeout reports
                    // connectTimeoutError and an invalid connection reports stopError.
                    cause = stalled != 0 ? Connection.connectTimeoutError : Connection.stopError;
                }
                listener.onError(owner.connection, cause);

                // Clearing both means a later run finds no listener, so the error is delivered at
                // most once.
                owner.connection = null;
                owner.listener = null;
            }
        }
    }
}
