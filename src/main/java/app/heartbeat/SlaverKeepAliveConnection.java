/*
 * Schedules keep-alive connects for a secondary connection: it asks to connect whenever that
 * connection is missing or disabled, skips the parent's pending-intent setup, and logs after the
 * inherited start finishes.
 */
package app.heartbeat;

import android.app.PendingIntent;
import android.content.Context;

import app.logging.LwpLog;
import com.selrovel.protocol.android.lwp.BaseConnection;

public final class SlaverKeepAliveConnection extends ConnectScheduler {

    @Override
    public final boolean shouldConnect() {
        BaseConnection connection = this.connection;
        // A null connection counts as disabled, so shouldConnect returns true for it.
        return !(connection == null ? false : connection.isEnabled());
    }

    public SlaverKeepAliveConnection(BaseConnection connection, Context context, PendingIntent repeatingIntent, PendingIntent oneShotIntent) {
        super(connection, context, repeatingIntent, oneShotIntent);
    }

    @Override
    public final void initialize(PendingIntent repeatingIntent, PendingIntent oneShotIntent) {
    }

    @Override
    public final synchronized void start() {
        super.start();
        LwpLog.logInfo("[build_connect] slaver connection keep alive start over");
    }
}
