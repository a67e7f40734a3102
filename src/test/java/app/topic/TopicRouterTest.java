/*
 * Drives TopicRouter.handle with hand-built requests and records every response the
 * PushReplyForwarder sends back, as its payload followed by any body text.
 */
package app.topic;

import static demo.MainLooperWaitKt.waitFor;
import static org.junit.Assert.assertEquals;

import com.selrovel.idl.service.ResultError;
import com.selrovel.protocol.core.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import codec.JsonCodec;
import push.PushReplyForwarder;

/** Pushes on /s/TOPIC reach the sync handlers registered on TOPIC, each answered once. */
@RunWith(RobolectricTestRunner.class)
public class TopicRouterTest {
    private final List<String> replies = new CopyOnWriteArrayList<>();

    private void push(String target, byte[] body) {
        Request request = new Request(target);
        // The dt header is j, the same key JsonCodec.get uses for the bodies below.
        request.setHeader("dt", "j");
        request.body = body;
        // Flattens a response to its payload, plus a space and the body text when a body exists,
        // so a failure reads "500 no such file".
        request.handler = response -> replies.add(response.payload
                + (response.body == null ? "" : " " + new String(response.body)));
        TopicRouter.INSTANCE.handle(request, new PushReplyForwarder(request));
    }

    @Test
    public void prefixIsStrippedAndTheDecodedMessageAnswersThePush() {
        // The anonymous handler subscribes itself under router-test when built; succeed answers
        // 200, fail answers 500 with the reason as body.
        new ReceiverMessageHandler<ResultError>("router-test", ResultError.class) {
            @Override
            public void handle(ResultError msg, Responder resp) {
                if ("ok".equals(msg.code)) {
                    resp.succeed();
                } else {
                    resp.fail(msg.reason);
                }
            }
        };
        push("/s/router-test", JsonCodec.get("j").encode(new ResultError("ok", null), false));
        // Waiting for each reply before the next push fixes the order the assertion checks.
        waitFor(10_000, () -> replies.size() == 1);
        push("/s/router-test", JsonCodec.get("j").encode(new ResultError("bad", "no such file"), false));
        waitFor(10_000, () -> replies.size() == 2);
        assertEquals(Arrays.asList("200", "500 no such file"), replies);
    }

    @Test
    public void unknownTopicOrEmptyPayloadIsRefused() {
        new ReceiverMessageHandler<ResultError>("router-empty", ResultError.class) {
            @Override
            public void handle(ResultError msg, Responder resp) {
                resp.succeed();
            }
        };
        // router-nobody has no handler and gets 400; a null body on a handled topic gets 500 with
        // "payload is empty".
        push("/s/router-nobody", new byte[] {1});
        push("/s/router-empty", null);
        waitFor(10_000, () -> replies.size() == 2);
        assertEquals(Arrays.asList("400", "500 payload is empty"), replies);
    }
}
