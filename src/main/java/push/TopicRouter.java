/*
 * Routes a request to every handler registered for its cmd value in a static map from topic to
 * handlers. Each handler runs as its own TopicDispatchTask on the dispatcher, and all of them
 * share one ReplyCallback. Every handler that replies therefore sends an OK response through the
 * same forwarder. When no handler is registered, the main process answers with status 400 and
 * other processes only log the command.
 */
package push;

import callback.ResultCallback;
import com.alibaba.doraemon.Doraemon;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import connection.ResponseHandler;
import app.net.StatusCode;
import app.deviceinfo.DeviceInfo;
import app.logging.LwpLog;
import app.scheduler.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class TopicRouter implements ResponseHandler<Request, Response> {

    public interface TopicHandler {
        void dispatch(String body, ResultCallback<String> callback);
    }

    /**
     * The map is static, so every router shares the same registrations. It is a plain HashMap, so
     * register and handle are not synchronised against each other.
     */
    public static final HashMap<String, List<TopicHandler>> handlers;
    public final TaskExecutor dispatcher;

    static {
        handlers = new HashMap<>();
    }

    /**
     * Registering the same handler twice stores it twice, and it is then dispatched twice for each
     * request.
     */
    public static void register(String topic, TopicHandler handler) {
        List<TopicHandler> list = handlers.get(topic);
        if (list == null) {
            list = new ArrayList<>();
            handlers.put(topic, list);
        }
        list.add(handler);
    }

    public TopicRouter(TaskExecutor dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void handle(Request request, PushReplyForwarder reply) {
        String cmd = request.getHeader("cmd");
        byte[] payload = request.body;
        // A null payload becomes an empty body; other bytes are decoded with the platform's
        // default charset.
        String body = payload != null ? new String(payload) : "";
        List<TopicHandler> list = handlers.get(cmd);
        if (list == null) {
            String lwpDirPath = DeviceInfo.lwpDirPath;
            if (Doraemon.isMainProcess()) {
                Response response = new Response(Integer.valueOf(StatusCode.BAD_REQUEST.code));
                Response.HeaderCopier.copyHeaders(request, response);
                reply.apply(response);
            } else {
                LwpLog.logInfoFormatted("No command handler for %s", cmd);
            }
        } else {
            ReplyCallback replyCallback = new ReplyCallback(request, reply);
            for (TopicHandler topicHandler : list) {
                this.dispatcher.execute(new TopicDispatchTask(cmd, topicHandler, body, replyCallback));
            }
        }
    }
}
