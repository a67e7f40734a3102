/*
 * Pool of slaver connections with a per-type limit. acquire hands out an idle connection, or
 * creates a RetrySlaverConnection while the type's list is below PoolLimits.limitFor, and returns
 * null at the limit. release moves a connection back to the idle set. If an LwpConnection of the
 * same type is waiting in pendingSlavers, release then connects it and resends its pending
 * request. The map and idle set are guarded by the static lock and the pending set by its own
 * monitor; release takes them one after the other, not nested.
 */
package app.lwp.transport;

import app.logging.LwpLog;
import app.router.RouteScheduler;
import app.scheduler.TaskExecutor;
import com.selrovel.protocol.android.lwp.BaseConnection;
import com.selrovel.protocol.android.lwp.RetrySlaverConnection;
import com.selrovel.protocol.android.lwp.SlaverConnection;
import connection.ConnectionListener;
import connection.ResolverConfig;
import util.IndexShuffler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConnectionPool2 {

    /**
     * Static, so it is shared by every pool instance and also by the static snapshot.
     */
    public static final Object lock = new Object();

    /**
     * Static and insertion-ordered, so release resumes the earliest waiting connection of a
     * matching type.
     */
    public static final LinkedHashSet<LwpConnection> pendingSlavers = new LinkedHashSet<>();
    public final HashMap<Integer, CopyOnWriteArrayList<SlaverConnection>> connectionsByType = new HashMap<>();
    /**
     * Released connections kept for reuse, whatever type they served before.
     */
    public final HashSet<SlaverConnection> idleConns = new HashSet<>();

    public final ResolverConfig clientContext;
    public final RouteScheduler channelFactory;
    public final TaskExecutor ioExecutor;
    public final TaskExecutor callbackExecutor;
    public final BaseConnection transport;

    public ConnectionPool2(ResolverConfig clientContext, RouteScheduler channelFactory, TaskExecutor ioExecutor, BaseConnection transport, TaskExecutor callbackExecutor) {
        this.ioExecutor = ioExecutor;
        this.callbackExecutor = callbackExecutor;
        this.clientContext = clientContext;
        this.channelFactory = channelFactory;
        this.transport = transport;
    }

    /**
     * Every pooled connection of every type, in one list.
     */
    public static ArrayList<SlaverConnection> allConnections(HashMap<Integer, CopyOnWriteArrayList<SlaverConnection>> byType) {
        ArrayList<SlaverConnection> all = new ArrayList<>();
        for (CopyOnWriteArrayList<SlaverConnection> conns : byType.values()) {
            all.addAll(conns);
        }
        return all;
    }

    public static void removePending(LwpConnection conn) {
        if (conn == null) {
            return;
        }
        LwpLog.logInfoFormatted("[slaverPool] remove pending type=%d",
                IndexShuffler.ordinal(conn.connectionType));
        synchronized (pendingSlavers) {
            pendingSlavers.remove(conn);
        }
    }

    public static void addPending(LwpConnection conn) {
        if (conn == null) {
            return;
        }
        synchronized (pendingSlavers) {
            LwpLog.logInfoFormatted("[slaverPool] add pending type=%d, size %d ",
                    IndexShuffler.ordinal(conn.connectionType),
                    pendingSlavers.size());
            pendingSlavers.add(conn);
        }
    }

    public final SlaverConnection acquire(int mode) {
        // Lists are keyed by mode minus one, so mode 2 is stored under key 1.
        final int type = mode - 1;
        synchronized (lock) {
            CopyOnWriteArrayList<SlaverConnection> entry = connectionsByType.get(type);
            if (entry == null) {
                entry = new CopyOnWriteArrayList<>();
                connectionsByType.put(type, entry);
            }
            // The limit is looked up by mode rather than by key. With a limit of 2 and two
            // connections already handed out, the call logs and returns null.
            int max = PoolLimits.limitFor(mode);
            if (entry.size() < max) {
                SlaverConnection conn;
                // A new connection is built only when the idle set is empty.
                if (idleConns.isEmpty()) {
                    RetrySlaverConnection retryConn = new RetrySlaverConnection(clientContext, channelFactory, ioExecutor, transport, this, callbackExecutor);
                    retryConn.connListener = new EventForwarder();
                    LwpLog.logInfoFormatted("[slaverPool] acquire new conn type=%d >> %s",
                            type,
                            retryConn.connection != null ? retryConn.connection.transport.toString() : null);
                    conn = retryConn;
                } else {
                    conn = idleConns.iterator().next();
                    idleConns.remove(conn);
                    LwpLog.logInfoFormatted("[slaverPool] acquire idle conn type=%d >> %s",
                            type,
                            conn.connection != null ? conn.connection.transport.toString() : null);
                }
                // poolMode holds the mode so release can find the list again; release
                // resets it to 0.
                conn.poolMode = mode;
                entry.add(conn);
                return conn;
            } else {
                LwpLog.logInfo("[slaverPool] acquire null, reach limit " + entry.size() + ", type=" + type);
                return null;
            }
        }
    }

    public final void release(SlaverConnection connection) {
        if (connection == null) {
            return;
        }
        // A connection whose poolMode is 0 is treated as mode 1.
        int mode = connection.poolMode == 0 ? 1 : connection.poolMode;
        LwpConnection next = null;
        synchronized (lock) {
            LwpLog.logInfoFormatted("[slaverPool] release conn type=%d >> %s",
                    IndexShuffler.ordinal(mode),
                    connection.connection != null ? connection.connection.transport.toString() : null);
            CopyOnWriteArrayList<SlaverConnection> entry = connectionsByType.get(IndexShuffler.ordinal(mode));
            if (entry != null) {
                entry.remove(connection);
            }
            connection.poolMode = 0;
            // The connection joins the idle set even if no list held it; the HashSet ignores a
            // duplicate add.
            idleConns.add(connection);
        }
        synchronized (pendingSlavers) {
            // Only the first waiting connection whose type matches the released mode is resumed;
            // the others wait for later releases.
            for (LwpConnection candidate : pendingSlavers) {
                if (candidate.connectionType == mode) {
                    LwpLog.logInfoFormatted("[slaverPool] release conn & send >> %s",
                            connection.connection != null ? connection.connection.transport.toString() : null);
                    next = candidate;
                    break;
                }
            }
            if (next != null) {
                removePending(next);
            }
        }
        // The resumed connection is driven outside both monitors. Its connect calls acquire again,
        // and if no slot is free, sendSilent puts it back into pendingSlavers.
        if (next != null) {
            next.connect();
            next.sendSilent();
        }
    }

    public final boolean allIdle() {
        synchronized (lock) {
            // Lists are never removed, so after releases this loop also finds only empty lists and
            // returns true.
            if (connectionsByType.isEmpty()) {
                return true;
            }
            for (List<SlaverConnection> conns : connectionsByType.values()) {
                for (SlaverConnection connection : conns) {
                    if (!connection.isIdle()) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Copies the given map's lists into one new list under lock, skipping null lists. A null or
     * empty map gives null, not an empty list.
     */
    public static ArrayList<SlaverConnection> snapshot(HashMap<Integer, CopyOnWriteArrayList<SlaverConnection>> snap) {
        synchronized (lock) {
            if (snap == null || snap.isEmpty()) {
                return null;
            }
            ArrayList<SlaverConnection> list = new ArrayList<>(4);
            for (List<SlaverConnection> values : snap.values()) {
                if (values == null) {
                    continue;
                }
                list.addAll(values);
            }
            return list;
        }
    }

    /**
     * Listener attached to each newly created connection. On authorization it dispatches a
     * StateEvent carrying the detail through the shared transport's dispatcher.
     */
    public final class EventForwarder extends ConnectionListener.ConnectionListenerAdapter {
        @Override
        public final void onAuthorized(ConnectionListener.ConnectionDetail detail) {
            final BaseConnection parent = transport;
            parent.dispatcher.submit(parent.new StateEvent(6,
                    detail,
                    null,
                    false));
        }
    }
}
