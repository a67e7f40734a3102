/*
 * Runnable run on the router's thread pool. It decodes one pushed request's body into the
 * receiver's messageType, using the decoder chosen by the dt header, then calls the receiver's
 * handle. A missing body or any thrown error is reported back through the responder's fail.
 */
package app.topic;

import app.net.Message2;
import codec.JsonCodec;
import com.selrovel.protocol.core.Request;

public final class TopicDispatchTask implements Runnable {

    public final Request request;
    public final ReceiverMessageHandler.Responder replyHandler;
    public final ReceiverMessageHandler receiver;

    public TopicDispatchTask(Request request, TopicReplyHandler replyHandler, ReceiverMessageHandler receiver) {
        this.request = request;
        this.replyHandler = replyHandler;
        this.receiver = receiver;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        final Message2 req = this.request;
        final byte[] payload = req.body;
        if (payload == null) {
            replyHandler.fail("payload is empty");
            return;
        }
        try {
            final Object message = JsonCodec.get(req.getHeader("dt")).decode(payload, this.receiver.messageType);
            this.receiver.handle(message, this.replyHandler);
        } catch (Throwable t) {
            // A Throwable without a message passes null, which buildResponse treats as no body.
            replyHandler.fail(t.getMessage());
        }
    }
}
