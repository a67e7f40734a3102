/*
 * Binds one request at a time to a slaver connection borrowed from ConnectionPool2. send wraps the
 * callback in AutoReleaseCallback, stores the request as pendingRequest and dispatches it.
 * dispatch acquires a pooled connection on demand; when none is free, it parks this object in the
 * pool's pending set until release resumes it through connect and sendSilent. disconnect returns
 * the connection to the pool, and a response arriving with silentReply set triggers it.
 * State-changing methods synchronize on this object.
 */
package app.lwp.transport;

import app.attributes.AttributeKeys;
import app.logging.LwpLog;
import app.logging.StatsRecorder;
import app.lwp.support.LwpFeatureConfig;
import app.net.SequenceId;
import app.net.StatusCode;
import com.selrovel.protocol.android.lwp.SlaverConnection;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import connection.ResponseCallback;

import java.net.URI;

/**
 * LwpConnection wraps a pooled SlaverConnection. It acquires a connection from the pool
 * when sending and releases it back to the pool when disconnected.
 */
public final class LwpConnection {

    /**
     * Passed to AutoReleaseCallback as autoRelease, so when true any non-PARTIAL response
     * disconnects this object and releases the pooled connection.
     */
    public boolean silentReply = false; // whether auto close if reply on
    /**
     * Set by ensureConnected even when no pooled connection was obtained, and cleared by
     * disconnect. isConnected tests conn instead.
     */
    public volatile boolean connected = false;

    // the binding connection
    public SlaverConnection conn;
    public ConnectionPool2 pool;
    /**
     * Mode passed to the pool's acquire; a requestType of 0 keeps the default 1.
     */
    public int connectionType = 1;

    public Request pendingRequest;

    public LwpConnection(ConnectionPool2 pool, int requestType) {
        this.pool = pool;
        if (requestType != 0) {
            connectionType = requestType;
        }
        final Boolean opt = LwpFeatureConfig.routeSaveOptEnabled;
    }

    public final synchronized void send(final Request msg, final ResponseCallback<Response> callback) {
        switch (connectionType) { // these connection types mark the request for retry
            case 2:
            case 3:
            case 4:
                msg.slotFor(AttributeKeys.retry).set(true);
                break;
            default:
                break;
        }

        // An explicit callback takes precedence over a handler already on the request; with
        // neither, the request stays without a handler.
        if (callback != null) {
            msg.handler = new AutoReleaseCallback(msg, callback, silentReply);
        } else if (msg.handler != null) {
            msg.handler = new AutoReleaseCallback(msg, msg.handler, silentReply);
        }
        // Kept so failIfDisconnected and sendSilent can act on it later.
        pendingRequest = msg;

        dispatch(msg);
    }

    public final synchronized void failIfDisconnected() {
        // The local reply copies the request's headers with status NETWORK_BROKEN. It is made only
        // when the pending request has a handler.
        if (!connected && pendingRequest != null) {
            LwpLog.logWarnFormatted("[LWPConn] check conn fail & local reply, connected=%s", connected);
            Response response = new Response.HeaderCopier(pendingRequest,
                    StatusCode.NETWORK_BROKEN).response;
            if (pendingRequest.handler != null) {
                new AutoReleaseCallback(pendingRequest,
                        pendingRequest.handler, silentReply).onResponse(response);
            }
        }
    }

    public final synchronized void ensureConnected() {
        // A pool given to the constructor is used directly. Otherwise the holder's pool is read
        // and kept for later calls, and a null holder pool only logs an error.
        if (conn == null) {
            if (pool == null) {
                pool = ConnectionPoolHolder.INSTANCE.pool;
                if (pool != null) {
                    conn = pool.acquire(connectionType);
                } else {
                    LwpLog.logError("[LWPConn] conn pool not inited");
                }
            } else {
                conn = pool.acquire(connectionType);
            }
        }
        if (conn == null) {
            LwpLog.logWarn("[LWPConn] conn not acquired");
        } else {
            // scheduleReconnect runs on every call while a connection is bound, not only right
            // after acquiring.
            conn.scheduleReconnect();
        }
        // connected becomes true even when nothing was acquired, so a later disconnect passes a
        // null conn, which release ignores.
        connected = true;
    }

    public final synchronized void connect() {
        ensureConnected();
    }

    public final synchronized boolean isConnected() {
        return conn != null;
    }

    /**
     * Returns the connection to the pool and drops the pending request. A second call sees
     * connected false and does nothing.
     */
    public final synchronized void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        if (pool != null) {
            pool.release(conn);
        }
        conn = null;
        pendingRequest = null;
    }

    /**
     * Used by ConnectionPool2.release after connect to send a parked request. If the pool is still
     * full, it parks this object again.
     */
    public final synchronized void sendSilent() {
        if (connected && pendingRequest != null) {
            if (conn == null) {
                connect();
                if (conn == null) {
                    LwpLog.logInfoFormatted("[LWPConn] no idle slaver, add pending %s", pendingRequest.getMidString());
                    ConnectionPool2.addPending(this);
                    return;
                }
                LwpLog.logInfoFormatted("[LWPConn] idle slaver, send silent %s", pendingRequest.getMidString());
            }
            sendOn(pendingRequest);
        }
    }

    public final synchronized void sendWithCallback(Request msg, ResponseCallback<Response> callback) {
        send(msg, callback);
    }

    public final synchronized void dispatch(Request request) {
        failIfDisconnected();
        // A disconnected object has had its local reply and sends nothing.
        if (!connected) {
            return;
        }
        // Only requests carrying the slaver attribute are sent. Others get a local reply with
        // status code 1000 and the request's headers, delivered through a callback with
        // autoRelease forced on.
        if (request.contains(AttributeKeys.slaver)) {
            if (conn == null) {
                connect();
                if (conn == null) {
                    LwpLog.logInfoFormatted("[LWPConn] no idle slaver, add pending %s", request.getMidString());
                    ConnectionPool2.addPending(this);
                    return;
                }
            }
            sendOn(request);
        } else {
            LwpLog.logInfoFormatted("[LWPConn] not slaver req %s & discard", request.getMidString());
            Response response = new Response(1000);
            Response.HeaderCopier.copyHeaders(request, response);
            new AutoReleaseCallback(request, request.handler, true).onResponse(response);
        }
    }

    /**
     * Every caller in this class holds the monitor. Nothing is sent when no connection is bound.
     */
    public final void sendOn(Request request) {
        if (request == null) {
            return;
        }
        if (conn != null) {
            // For file downloads with LWP stats enabled, a mid is assigned if missing. That way
            // the stat recorded here and the one AutoReleaseCallback records on OK share a key.
            if (LwpFeatureConfig.isLwpStateEnabled() && "/r/FileDown/get".equals(request.payload)) {
                if (request.getMid() == null) {
                    request.setMid(SequenceId.create());
                }
                StatsRecorder recorder = StatsRecorder.getInstance();
                String mid = request.getMidString();
                synchronized (recorder) {
                    recorder.addDownloadStat(mid);
                }
            }
            // Binding the connection lets the callback add a domain header taken from its URI.
            if (request.handler instanceof AutoReleaseCallback) {
                ((AutoReleaseCallback) request.handler).connection = conn;
            }
            conn.sendMessage(request);
        }
    }

    /**
     * Wraps a caller's callback. On a response it may disconnect the owning LwpConnection, records
     * a download stat, adds a domain header with the connection's host, and then forwards the
     * response to the delegate.
     */
    public final class AutoReleaseCallback implements ResponseCallback<Response> {
        public final boolean autoRelease;
        public final ResponseCallback<Response> delegate;
        public SlaverConnection connection;
        public Request request;

        public AutoReleaseCallback(Request request, ResponseCallback<Response> delegate, boolean autoRelease) {
            this(delegate, autoRelease);
            this.request = request;
        }

        public AutoReleaseCallback(ResponseCallback<Response> delegate, boolean autoRelease) {
            this.delegate = delegate;
            this.autoRelease = autoRelease;
        }

        @Override
        public final void onResponse(Response response) {
            StatusCode status = response.getStatus();
            // A PARTIAL response leaves the connection bound until a final status arrives.
            if (autoRelease && status != StatusCode.PARTIAL) {
                LwpLog.logInfoFormatted("[LWPConn] reply on, auto release conn %s", connection != null && connection.connection != null ? connection.connection.transport.toString() : null);
                synchronized (LwpConnection.this) {
                    disconnect();
                }
            }
            if (request != null && LwpFeatureConfig.isLwpStateEnabled()) {
                if ("/r/FileDown/get".equals(request.payload) && (status == StatusCode.OK)) {
                    StatsRecorder.getInstance().addDownloadStat(request.getMidString());
                }
            }
            if (delegate != null) {
                if (connection != null) {
                    // Errors while reading the URI are swallowed, so the reply is still delivered,
                    // just without a domain header.
                    URI uri = null;
                    try {
                        if (connection.connection != null) {
                            uri = connection.connection.transport.getUri();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    if (uri != null) {
                        response.addHeader("domain", uri.getHost());
                    }
                }
                delegate.onResponse(response);
            }
        }
    }
}
