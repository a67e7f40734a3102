/*
 * Connection manager that acts like its parent while the app is visible and changes behavior in
 * the background. In the background, outgoing messages come only from the pending queue's polling
 * queue, and only once the connection has state 4 and regState 2 or 3. Responses are tagged as
 * backup channel type 5 and passed to responseListener rather than the parent's callbacks. Local
 * response timeouts are only logged, and no-response retries are skipped. It identifies itself by
 * port 40996.
 */
package app.quic;

import android.app.PendingIntent;
import android.content.Context;

import com.selrovel.protocol.android.lwp.ExtendedMasterConnectionManager;
import com.selrovel.protocol.android.lwp.LwpConnection2;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import app.backup.BackupCallback;
import connection.ResolverConfig;
import app.lifecycle.Lifecycle;
import app.logging.LwpLog;
import app.net.Message2;
import app.net.SequenceId;
import app.router.RouteScheduler;
import app.scheduler.TaskExecutor;
import app.lwp.support.LwpFeatureConfig;

public final class MasterQuicConnection extends ExtendedMasterConnectionManager implements BackupCallback {
    public long lastSeen;
    public LwpConnection2.ConnectionListener responseListener;

    public MasterQuicConnection(ResolverConfig resolverConfig, RouteScheduler routeScheduler, TaskExecutor taskExecutor, Context context, PendingIntent pendingIntent, TaskExecutor heartbeatExecutor, PendingIntent heartbeatPendingIntent) {
        super(resolverConfig, routeScheduler, taskExecutor, context, pendingIntent, heartbeatExecutor, heartbeatPendingIntent);
        this.lastSeen = 0;
    }

    @Override
    public final synchronized void sendMessage(Message2 msg) {
        if (msg != null) {
            super.sendMessage(msg);
        }
    }

    /**
     * Returns null when the connection isn't at state 4 or regState isn't 2 or 3; otherwise it
     * returns the head of the polling queue, or null if the queue is empty.
     */
    public final Message2 pollQuicMessage(LwpConnection2 connection) {
        if (connection.state != 4) {
            LwpLog.logInfoFormatted(this.getLogger(), "[master-quic] poll not connected >> %s", new Object[]{connection.transport.toString()});
            return null;
        } else if (connection.regState != 2 && connection.regState != 3) {
            LwpLog.logInfoFormatted(this.getLogger(), "[master-quic] poll not auth >> %s", new Object[]{connection.transport.toString()});
            return null;
        } else {
            Message2 msg = null;
            // An exception thrown by poll is swallowed and treated as an empty queue.
            try {
                msg = (Message2) this.pendingQueue.pollingQueue.poll();
            }
            catch (Exception exception) {
            }

            if (msg == null) {
                return null;

            } else {

                LwpLog.logInfoFormatted(this.getLogger(), "[master-quic] poll message >> %s, send %s", new Object[]{connection.transport.getKey(), msg.payload});
                return msg;
            }
        }
    }

    @Override
    public final void dispatchResponse(LwpConnection2 connection, Request request, Response response) {
        // In the background, parent callbacks are bypassed; the response is marked FROM_BACKUP
        // with channel type 5 and is dropped if no responseListener is set.
        if (this.isAppVisible()) {
            super.dispatchResponse(connection, request, response);

        } else {
            LwpLog.logInfoFormatted(this.getLogger(), "[master-quic] recv resp %s", new Object[]{request.dump()});
            response.slotFor(BackupCallback.fromBackup).set(Boolean.TRUE);
            response.slotFor(BackupCallback.backupChanType).set(5);
            if (this.responseListener != null) {
                this.responseListener.onMessage(connection, response);

            }

        }
    }

    @Override
    public final void deliverResponse(Request request, Response response) {
        // In the background only the timeout is logged and nothing is delivered.
        if (this.isAppVisible()) {
            super.deliverResponse(request, response);
        } else {
            LwpLog.logInfoFormatted(this.getLogger(), "[master-quic] local resp timeout %s", new Object[]{request.dump()});
        }
    }

    @Override
    public final Message2 nextMessage(LwpConnection2 connection) {
        // In the background, errors from pollQuicMessage are logged and the method returns null.
        if (this.isAppVisible()) {
            return super.nextMessage(connection);
        } else {
            Message2 msg = null;

            try {
                msg = this.pollQuicMessage(connection);
            } catch (Exception ex) {
                LwpLog.logErrorWithThrowable(this.getLogger(), "[master-quic] poll message error", ex);
            }

            // With the transaction-id feature on, a polled Request has its sequence id advanced
            // before it is returned.
            if (msg instanceof Request && LwpFeatureConfig.isTranIdOptEnabled()) {
                SequenceId tid = msg.getTransId();
                if (tid != null) {
                    tid.nextSequence();
                }
            }

            return msg;
        }
    }

    @Override
    public final synchronized void retryNoResponse(LwpConnection2 connection) {
        // Retries for missing responses happen only in the foreground.
        if (this.isAppVisible()) {
            super.retryNoResponse(connection);
        }

    }

    @Override
    public final Lifecycle.LogTag getLogger() {
        // Lazily creates the tag and stores it in the inherited logTag field, so every later
        // call returns the same tag.
        if (this.logTag == null) {
            this.logTag = new Lifecycle.LogTag("[40996-quic] ");
        }


        return this.logTag;
    }

    @Override
    public final int getPort() {
        return 40996;
    }
}
