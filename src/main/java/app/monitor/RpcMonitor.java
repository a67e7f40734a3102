/*
 * Hears each RPC reply that the LWP client consumes while the app is visible, with the transport's
 * session id.
 */
package app.monitor;

import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

public interface RpcMonitor {
    void onRpcResponse(String sessionId, Request request, Response response);
}
