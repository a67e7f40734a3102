/*
 * Stores a BaseConnection connection in a final field, under the ChannelHolder type.
 */
package connection2;

import com.selrovel.protocol.android.lwp.BaseConnection;

public final class ConnectionHolder implements ChannelHolder {
    public final BaseConnection connection;

    public ConnectionHolder(BaseConnection connection) {
        this.connection = connection;
    }
}
