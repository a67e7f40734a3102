/*
 * Stores a v_2 connection in a final field, under the ChannelHolder type.
 */
package connection2;

import com.selrovel.protocol.android.lwp.v_2;

public final class ConnectionHolder implements ChannelHolder {
    public final v_2 connection;

    public ConnectionHolder(v_2 connection) {
        this.connection = connection;
    }
}
