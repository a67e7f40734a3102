/*
 * Holds one network snapshot: its type, name, connected flag, IP and a retry counter. toString
 * prints every field except the counter. Equality compares only type and name.
 */
package netmonitor;

import app.deviceinfo.StringUtils2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 网络状态数据类
 */

public final class NetworkState {
    public String ip;
    public NetworkType state;
    public String name;
    public boolean connected;
    /**
     * The only final field, starting at 0; as an AtomicInteger it can be counted up from several
     * threads while the other fields are replaced.
     */
    public final AtomicInteger retryCount;

    @Override
    public final String toString() {
        return StringUtils2.appendAndBuild(new StringBuilder("State{type=").append(this.state.typeName).append(", name=").append(this.name).append(", connected=").append(this.connected).append(", ip="), this.ip, '}');
    }

    public NetworkState(NetworkType state, String name, boolean connected) {
        this.state = NetworkType.NONE;
        this.retryCount = new AtomicInteger();
        this.state = state;
        this.name = name;
        this.connected = connected;
    }

    /**
     * Leaves connected false and ip null.
     */
    public NetworkState(NetworkType state, String name) {
        this.state = NetworkType.NONE;
        this.retryCount = new AtomicInteger();
        this.state = state;
        this.name = name;
    }

    @Override
    public final boolean equals(Object obj) {
        // A null name makes two states unequal, even when a state is compared with itself;
        // connected, ip and retryCount play no part.
        if (!(obj instanceof NetworkState)) {
            return false;
        }
        NetworkState other = (NetworkState) obj;
        return other != null && this.state == other.state && this.name != null && this.name.equals(other.name);
    }
}
