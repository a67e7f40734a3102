/*
 * Answers every incoming Request with a status-200 Response and passes that response to the given
 * PushReplyForwarder.
 */
package app.lwp.support;

import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import connection.ResponseHandler;

import push.PushReplyForwarder;

public final class LwpRequestHandler implements ResponseHandler<Request, Response> {
    @Override
    public final void handle(Request request, PushReplyForwarder pushReplyForwarder) {
        // The bridge method's cast throws ClassCastException if anything other than a Request
        // arrives.
        Response response = new Response(Integer.valueOf(200));
        Response.HeaderCopier.copyHeaders(request, response);
        pushReplyForwarder.apply(response);
    }
}
