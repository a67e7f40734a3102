/*
 * Handles the outcome of an LWS handshake for one LwsConnection. On a completed handshake or a
 * re-authentication, it records the time, cancels the pending timeout and turns the ssid and
 * cookie bytes into strings, with the cookie replacing connection.sessionId. It then unlocks
 * LwsLocks, sets the status to 4 and calls onStart and then onOpen on every non-null
 * listener. onHandshakeDone also logs hashed ids and stops early on status 5. onError closes the
 * channel, locks, and reports an LwsException to the listeners' onError.
 */
package com.selrovel.protocol.android.lws;

import android.os.SystemClock;
import android.util.Log;

import com.selrovel.lws.protocol.LwsException;
import com.selrovel.protocol.android.lwp.Connection;
import com.selrovel.protocol.android.lwp.LwpConnection;

import app.headers.StatusCodes;
import app.lifecycle.Lifecycle;
import app.logging.ConnectionLogger;
import app.logging.LwpLog;

public final class LwsHandshakeHandler {
  // <editor-fold defaultstate="collapsed" desc="Variables">
  public final LwsConnection connection;
  // </editor-fold>

  public LwsHandshakeHandler(LwsConnection connection) {
    this.connection = connection;
  }

  public final void onHandshakeDone(byte[] ssid, long expire, byte[] userId, byte[] cookie) {
    // The timestamp is taken first, so it excludes the logging and listener work that follows.
    connection.stats.wtlsTimer.endTime = SystemClock.elapsedRealtime();
    connection.executor.cancel(connection.handshakeTimeout);

    String strSsid = null;
    // A null ssid throws inside the try and the exception is swallowed, so strSsid stays null, the
    // cookie is skipped and sessionId keeps its earlier value.
    try {
      strSsid = new String(ssid);
      if (cookie != null) {
        connection.sessionId = new String(cookie);
      }
    } catch (Exception ignored) {}

    Lifecycle.LogTag trace = connection.getLogTag();
    String sessionId = connection.sessionId;
    // The status read here feeds only the log line; the early-return check below rereads
    // connection.state.
    int status = connection.state;
    if (!ConnectionLogger.isNullConnection(trace)) {
      String message = ConnectionLogger.connectionTag(trace, "hsDone") + " status = " + StatusCodes.nameOf(status);
      // only hashes of the ids are logged
      if (strSsid != null) {
        message = message + " ssid = " + strSsid.hashCode();
      }
      if (sessionId != null) {
        message = message + " sessionId = " + sessionId.hashCode();
      }
      if (ConnectionLogger.isDebugMode()) {
        Log.e("LWP_CON", message);
      }
      LwpLog.logEvent(message);
    }

    // connection was closed while handshake ack message was received
    if (connection.state == 5) {
      // Status, locks and listeners are left untouched on this path.
      LwpLog.logWarnFormatted(connection.getLogTag(), "[Wtls] lws handshake done but closed %s, sid %s, cookie %s",
        String.valueOf(connection.connection.getUri()),
        strSsid == null ? "" : strSsid.hashCode(),
        connection.sessionId == null ? "" : connection.sessionId.hashCode());
      return;
    }
    new LwsLocks.Token();
    LwsLocks.unlock();
    // always reset the status here
    connection.state = 4;
    // Null entries in the listener collection are skipped.
    for (LwpConnection.LwpConnectionListener listener : connection.listeners) {
      if (listener != null) {
        listener.onStart(connection);
        listener.onOpen(connection);
      }
    }
  }

  /**
   * Steps run in a fixed order: log, close the channel, lock, then pass desc as the failure
   * message to the listeners' onError.
   */
  public final void onError(String desc) {
    ConnectionLogger.logReadFail(connection.getLogTag(), desc);
    LwsConnection.getConnection(connection).close();
    LwsLocks.lock();
    for (LwpConnection.LwpConnectionListener l : connection.listeners) if (l != null) l.onError(connection, new LwsException(desc));
  }

  /**
   * This follows onHandshakeDone for re-authentication but has no hashed logging and no status-5
   * check; logReAuth is skipped when oldSsid is null.
   */
  public final void onReAuth(byte[] oldSsid, long oldExpire, byte[] oldUserId, byte[] oldCookie) {
    connection.stats.wtlsTimer.endTime = SystemClock.elapsedRealtime();
    connection.executor.cancel(connection.handshakeTimeout);

    String strSsid;
    try {
      strSsid = new String(oldSsid);
      if (oldCookie != null) {
        connection.sessionId = new String(oldCookie);
      }
      ConnectionLogger.logReAuth(connection.getLogTag(), strSsid, connection.sessionId);
    } catch (Exception ignored) {}

    new LwsLocks.Token();
    LwsLocks.unlock();
    connection.state = 4;
    for (LwpConnection.LwpConnectionListener listener : connection.listeners) {
      if (listener != null) {
        listener.onStart(connection);
        listener.onOpen(connection);
      }
    }
  }
}
