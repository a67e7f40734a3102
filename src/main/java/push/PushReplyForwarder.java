/*
 * Handles the response for one push request. For a request marked remote, it copies the
 * clientRecvTime attribute from the request onto the response. Otherwise it hands responses whose
 * c is 200 or more to the request's callback g, and logs a warning when g is not set.
 */
package push;

import app.attributes.AttributeKey2;
import app.attributes.AttributeKeys;
import app.attributes.AttributeMap;
import callback.ResultCallback;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import connection.ResponseCallback;
import app.logging.LwpLog;

public final class PushReplyForwarder implements ResultCallback<Response> {
    public final Request request;

    public PushReplyForwarder(Request req) {
        this.request = req;
    }

    @Override
    public final void apply(Response reply) {
        if (this.request.getBoolean(AttributeKeys.remote)) {
            if (reply != null) {
                AttributeMap attributes = this.request;
                AttributeKey2 key = AttributeKeys.clientRecvTime;
                if (attributes.contains(key)) {
                    reply.slotFor(key).set(this.request.slotFor(key).get());
                }
            }
        } else if (reply.payload >= 200) {
            ResponseCallback<Response> handler = this.request.handler;
            if (handler == null) {
                LwpLog.logWarn("[push] reply is null");
            } else {
                handler.onResponse(reply);
            }
        }
    }
}
