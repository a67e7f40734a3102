/*
 * Turns a handler's String result into an OK response message for the original request, then
 * passes that message to the next callback.
 */
package push;

import callback.ResultCallback;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import app.net.Message2;
import app.net.StatusCode;

public final class ReplyCallback implements ResultCallback {
    public final Request request;
    public final ResultCallback next;

    public ReplyCallback(Request request, PushReplyForwarder reply) {
        this.request = request;
        this.next = reply;
    }

    @Override
    public final void apply(Object body) {
        String text = (String) body;
        Message2 message = new Response.HeaderCopier(this.request, StatusCode.OK).response;
        // getBytes encodes the text with the platform's default charset.
        message.body = text.getBytes();
        this.next.apply(message);
    }
}
