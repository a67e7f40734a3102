/*
 * Defines the callbacks through which a connection reports its state, from connecting and retry to
 * authorization, availability and disconnection. ConnectionListenerAdapter supplies empty bodies,
 * so a listener overrides only the events it needs. ConnectionDetail carries the address, token
 * and timing passed to onAuthorized. The Action enum lists connection actions and is not
 * referenced in this file.
 */
package connection;

/**
 * 连接状态回调
 */
public interface ConnectionListener {

    void onConnecting();

    void onDisconnectError(Exception e);

    void onError(Exception e);

    void onAuthorized(ConnectionDetail connectionDetail);

    void onAvailable();

    void onConnected();

    void onDisconnected();

    void onRetry();

    /**
     * One exchange's URI, byte counts and stats tag, handed to onTraffic after a reply or a push.
     */
    final class TrafficStats {
        public String uri;
        public int sendBytes;
        public int receiveBytes;
        public String tag;
    }

    default void onTraffic(TrafficStats stats) {
    }

    default void onConnectFailed() {
    }

    enum Action {
        ACTION_NONE,
        ACTION_START,
        ACTION_AVAILABLE,
        ACTION_NET_CONNECTED,
        ACTION_CONNECTED,
        ACTION_DISCONNECTED,
        ACTION_CONNECT_FAIL,
        ACTION_UNAVAILABLE,
        ACTION_REQUEST,
        ACTION_TOKEN_REQUIRED,
        ACTION_DETECTED_RTT,
        ACTION_DETECTED_FAIL,
        ACTION_DETECTED_NET}

    final class EmptyState {
    }

    class ConnectionListenerAdapter implements ConnectionListener {

        @Override
        public void onAvailable() {

        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onError(Exception e) {

        }

        @Override
        public void onDisconnectError(Exception e) {

        }

        @Override
        public void onAuthorized(ConnectionDetail connectionDetail) {

        }

        /**
         * onIdle is not declared by ConnectionListener, so it can only be called through a
         * reference typed as the adapter.
         */
        public void onIdle() {

        }

        @Override
        public void onRetry() {
        }

        @Override
        public void onConnecting() {
        }
    }

    final class ConnectionDetail {
        public String address;
        public String token;
        public long startTime;
        public long durationMillis;
    }
}
