/*
 * Carries the session events that ClientContext.onReadBytes finds back to its WtlsLwsConnection: a completed
 * handshake starts the connection (as LwsHandshakeHandler does for LWS 3.0), a server ping is answered, a pong
 * ends the pending ping, and a failure closes the connection.
 */
package com.selrovel.protocol.android.lwp;

import android.os.SystemClock;

import com.selrovel.lws.client.ClientSideCodec;
import com.selrovel.lws.protocol.LwsException;
import com.selrovel.lws.protocol.LwsListener;
import com.selrovel.protocol.android.lws.pack.PongPacket;

public final class ReadCallback implements LwsListener {
    public final WtlsLwsConnection connection;

    public ReadCallback(WtlsLwsConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onHandshake() {
        connection.connectionStats.wtlsTimer.endTime = SystemClock.elapsedRealtime();
        connection.scheduler.cancel(connection.handshakeTimer);
        connection.state = 4;
        for (LwpConnection.LwpConnectionListener l : connection.listeners) {
            if (l != null) {
                l.onStart(connection);
                l.onOpen(connection);
            }
        }
    }

    @Override
    public void onPing() {
        connection.connection.send(ClientSideCodec.encode(new PongPacket(connection.clientContext.version)), true);
    }

    @Override
    public void onPong() {
        connection.reset();
    }

    @Override
    public void onFailure(LwsException e) {
        connection.close(e);
    }
}
