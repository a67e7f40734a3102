/*
 * Defines a connection's operations and the listener that gets its start, open, message, error and
 * close events, along with the IOException subtypes used as error causes. The shared static
 * instances let code report a timeout or stop without building a new exception;
 * ConnectionBuildTask passes connectTimeoutError and stopError to onError.
 */
package com.selrovel.protocol.android.lwp;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

public interface Connection {
    public interface ConnectionListener {
        void onStart(final Connection connection);
        void onStop(Connection connection);

        void onOpen(Connection connection);
        void onMessage(Connection connection, ByteBuffer content);
        void onError(Connection connection, Throwable cause);

        void onClosed(Connection connection, Throwable cause);
    }

    public class DisconnectException extends IOException {
        public DisconnectException() {
            super("DisconnectException");
        }
    }

    public class AuthTimeoutException extends IOException {
        public AuthTimeoutException() {
            super("auth timeout");
        }
    }

    public class ConnectTimeoutException extends IOException {
        public ConnectTimeoutException() {
            super("ConnectTimeoutException");
        }
    }

    public class DieException extends IOException {
        public DieException(String message) {
            super(message);
        }

        public DieException() {
            this("DieException");
        }
    }

    /**
     * Extends DieException, so a handler that catches DieException also catches this one.
     */
    public class ReadDieException extends DieException {
        public ReadDieException() {
            super("ReadDieException");
        }
    }

    public class StopException extends IOException {
        public StopException() {
            super("StopException");
        }
    }

    /**
     * Created once when the interface is initialized, so their stack traces point there and not to
     * where they are later reported.
     */
    public static final ConnectTimeoutException connectTimeoutError = new ConnectTimeoutException();
    public static final DieException dieError = new DieException();
    public static final StopException stopError = new StopException();
    public static final AuthTimeoutException authTimeoutError = new AuthTimeoutException();

    /**
     * Initializing the interface calls initBegin, which builds and discards one
     * DisconnectException; begun is always true.
     */
    static boolean begun = initBegin();

    static boolean initBegin() {
        new DisconnectException();
        return true;
    }

    void close();
    void write(ByteBuffer byteBuffer);

    void addListener(ConnectionListener listener);
    void removeListener(ConnectionListener listener);

    URI getUri();
    void connect(URI uri);
    void send(ByteBuffer byteBuffer, boolean binary);
    void close(Throwable cause);

    String getKey();
}
