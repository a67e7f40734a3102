/*
 * Entry point for incoming push requests. It tries the handler registered for the exact topic
 * first and, if there is none, every pattern whose regex matches the whole topic, so several
 * pattern handlers can run for one request. With IPC disabled, a topic that no handler takes is
 * logged, reported and answered with status 400. With IPC enabled, the request is marked remote
 * and registered with IpcManager whether or not a local handler ran. The one exception is the
 * server ping "/!" when a local handler handled it.
 */
package push;

import android.text.TextUtils;

import app.net.StatusCode;
import app.attributes.AttributeKeys;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import connection.ResponseHandler;
import net.jallevan.IpcManager;
import app.logging.LwpLog;
import app.logging.UdpLogSender;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class PushDispatcher {
    /**
     * These maps are concurrent, so handlers can be added while dispatch iterates over them; the
     * order in which patterns are tried is not defined.
     */
    public static final ConcurrentHashMap<Pattern, ResponseHandler<Request, Response>> patternHandlers;
    public static final ConcurrentHashMap<String, ResponseHandler<Request, Response>> exactHandlers;

    static {
        patternHandlers = new ConcurrentHashMap<>();
        exactHandlers = new ConcurrentHashMap<>();
    }

    public static void dispatch(Request request) {
        String topic = request.getTarget();
        PushReplyForwarder reply = new PushReplyForwarder(request);
        // A null or empty topic is rejected with status 400 before any handler lookup.
        if (TextUtils.isEmpty(topic)) {
            Response response = new Response(StatusCode.BAD_REQUEST.code);
            Response.HeaderCopier.copyHeaders(request, response);
            reply.apply(response);
            return;
        }

        boolean enableIpc = IpcManager.getInstance().enabled;
        ResponseHandler<Request, Response> handler = exactHandlers.get(topic);
        boolean hasHandler = false;
        // Both branches try the exact handler first and fall back to patterns only when it is
        // absent. They differ only in what happens after the lookup.
        if (!enableIpc) {
            if (handler != null) {
                handler.handle(request, reply);
                hasHandler = true;
            } else {
                for (Pattern pattern : patternHandlers.keySet()) {
                    // matches() requires the whole topic to match. For example, the pattern
                    // "/push/.*" accepts "/push/a" but not "x/push/a".
                    if (pattern.matcher(topic).matches()) {
                        patternHandlers.get(pattern).handle(request, reply);
                        hasHandler = true;
                    }
                }
            }
        } else {
            if (handler != null) {
                handler.handle(request, reply);
                hasHandler = true;
            }
            if (!hasHandler) {
                for (Pattern pattern : patternHandlers.keySet()) {
                    if (pattern.matcher(topic).matches()) {
                        patternHandlers.get(pattern).handle(request, reply);
                        hasHandler = true;
                    }
                }
            }
        }

        // For example, with IPC off and an unregistered topic "/foo", the sender gets a 400 reply;
        // with IPC on, the same request is forwarded over IPC instead.
        if (!hasHandler && !enableIpc) {
            LwpLog.logWarnFormatted("[push] topic %s not reg", topic);
            UdpLogSender.reportError("PushFailed", null, "Push topic not register");
            Response response = new Response(StatusCode.BAD_REQUEST.code);
            Response.HeaderCopier.copyHeaders(request, response);
            reply.apply(response);
        } else {
            if (enableIpc) {
                // Server pings that were handled locally are not forwarded over IPC
                if (hasHandler && "/!".equals(topic)) {
                    LwpLog.logWarnFormatted("[push] server ping %s no ipc call", topic);
                    return;
                }
                // Once remote is set, PushReplyForwarder only copies clientRecvTime onto replies
                // and no longer delivers them locally.
                request.slotFor(AttributeKeys.remote).set(Boolean.TRUE);
                IpcManager.getInstance().registerRequest(request);
            } else {
                return;
            }
        }
    }
}
