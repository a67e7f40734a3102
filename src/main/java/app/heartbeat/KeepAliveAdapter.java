/*
 * Declares an empty subclass of ConnectionListener.ConnectionListenerAdapter.
 */
package app.heartbeat;

import connection.ConnectionListener;

public class KeepAliveAdapter extends ConnectionListener.ConnectionListenerAdapter {
}
