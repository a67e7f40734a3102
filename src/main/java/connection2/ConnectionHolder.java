/*
 * Stores the channel's connection (a BaseConnection, seen as its RequestHeaderSource) in a final field, under the ChannelHolder type.
 */
package connection2;

import app.headers.RequestHeaderSource;

public final class ConnectionHolder implements ChannelHolder {
    public final RequestHeaderSource connection;

    public ConnectionHolder(RequestHeaderSource connection) {
        this.connection = connection;
    }
}
