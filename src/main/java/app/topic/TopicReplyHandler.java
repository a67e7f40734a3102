/*
 * Responder that turns a handler's outcome into the reply for one pushed Request and hands it to
 * the forwarder callback. Success copies the request headers with status OK. Failure and sync
 * rejection go through TopicRouter.buildResponse, with an error status and the reason text as the
 * body.
 */
package app.topic;

import app.net.StatusCode;
import push.PushReplyForwarder;
import callback.ResultCallback;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

/**
 * Push Reply Handler, 负责处理消息请求的返回
 */
public final class TopicReplyHandler implements ReceiverMessageHandler.Responder {

    // the global topic router
    public final TopicRouter router;

    // response callback, where the response should be sent
    public final ResultCallback callback;

    // the request for replying
    public final Request request;

    public TopicReplyHandler(TopicRouter router, PushReplyForwarder callback, Request request) {
        this.router = router;
        this.callback = callback;
        this.request = request;
    }

    @Override
    public final String getTopic() {
        // The reported topic is the request's mid string, not its dst.
        return request.getMidString();
    }

    @Override
    public final void fail(String reason) {
        callback.apply(router.buildResponse(request, StatusCode.INTERNAL_SERVER_ERROR, reason));
    }

    @Override
    public final void succeed() {
        // The success reply carries no body, only the copied headers and OK.
        callback.apply(new Response.HeaderCopier(request, StatusCode.OK).response);
    }

    @Override
    public final void rejectSync() {
        callback.apply(router.buildResponse(request, StatusCode.ILLEGAL_SYNC_STATE, "should sync tooLong2 first"));
    }
}
