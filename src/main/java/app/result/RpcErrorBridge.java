/*
 * Wraps a code and message into a ResultError and passes it, with the callback and cause, to the
 * server's failure handler.
 */
package app.result;

import com.selrovel.idl.service.ResultError;
import com.obtaren.qwnote.quabezo.a1.A1RpcServer;
import com.obtaren.qwnote.iot.callback.Callback;

public final class RpcErrorBridge {
    public static void reportFailure(String code, String message, A1RpcServer server, Callback callback, Throwable cause) {
        server.onRpcFailure(callback, new ResultError(code, message), cause);
    }
}
