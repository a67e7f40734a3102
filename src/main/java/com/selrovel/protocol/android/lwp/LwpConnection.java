/*
 * Extends Connection with Lifecycle, adding its request, raw tagged sends, reset, a session id and
 * a time-based idle check and a flush, plus ready, idle, reconnect, timeout and finish events.
 */
package com.selrovel.protocol.android.lwp;

import com.selrovel.protocol.core.Request;

import java.nio.ByteBuffer;

import app.lifecycle.Lifecycle;

public interface LwpConnection extends Connection, Lifecycle {
    interface LwpConnectionListener extends ConnectionListener {
        void onPong();
        void onPubKeyMissing(Connection conn);
        void onPingTimeout();
        void onPubKeyInvalid(Connection conn);
        void onHelloSent();
    }

    Request getRequest();
    void sendRaw(String tag, ByteBuffer data);

    void reset();
    String getSessionId();

    boolean isIdle(long milliseconds);

    /** Has the link below report itself writable again, so the next queued message goes out. */
    void flush();
}
