/*
 * Dispatcher for pushed requests whose destination matches /s/.*. It strips the /s/ prefix to get
 * the topic and looks up the handler registered for it. It then runs a TopicDispatchTask on a
 * small thread pool, so handle returns without waiting for the handler. When no handler is found
 * it replies BAD_REQUEST at once. Handlers add themselves through INSTANCE when they are
 * constructed.
 */
package app.topic;

import app.net.StatusCode;
import push.PushReplyForwarder;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import connection.RequestDispatcher;
import connection.ResponseHandler;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Topic 分发中心, 负责接收消息，分发给handler并处理返回
 */
public final class TopicRouter implements ResponseHandler<Request, Response> {

    public static final TopicRouter INSTANCE = new TopicRouter();

    /**
     * One handler per topic; register overwrites an existing entry for the same topic.
     */
    public Map<String, ReceiverMessageHandler<Object>> handlers = new ConcurrentHashMap<String, ReceiverMessageHandler<Object>>();

    public ThreadPoolExecutor executor = null;

    public TopicRouter() {
        RequestDispatcher.registerHandler("/s/.*", this);
        // Two core threads and up to five in total, with extra threads ending after 10 idle
        // seconds, and a queue of 50 tasks. Once the queue and all five threads are busy,
        // CallerRunsPolicy runs the task on the thread calling handle.
        this.executor = new ThreadPoolExecutor(2, 5, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(50), new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * Dispatches a pushed request to the handler registered for its topic.
     * @param request the received push
     * @param callback where to put the reply
     */
    @Override
    public final void handle(Request request, PushReplyForwarder callback) {
        String destTopic = request.getTarget();
        // For example, dst /s/chat gives topic chat; a dst without the prefix is looked up
        // unchanged.
        if (destTopic.startsWith("/s/")) {
            destTopic = destTopic.substring(3);
        }
        if (destTopic != null) {
            final ReceiverMessageHandler<Object> handler = handlers.get(destTopic);
            if (handler != null) {
                final TopicReplyHandler replyHandler = new TopicReplyHandler(this, callback, request);
                executor.execute(new TopicDispatchTask(request, replyHandler, handler));
                return;
            }
        }
        // Reached both when no topic was found and when no handler is registered for it.
        callback.apply(buildResponse(request, StatusCode.BAD_REQUEST, null));
    }

    public final void register(ReceiverMessageHandler<Object> handler) {
        this.handlers.put(handler.topic, handler);
    }

    public static Response buildResponse(Request request, StatusCode status, String reason) {
        Response response = new Response(status.code);
        Response.HeaderCopier.copyHeaders(request, response);
        if (reason != null) {
            // The reason is encoded with the platform default charset.
            response.body = reason.getBytes();
        }
        return response;
    }

}
