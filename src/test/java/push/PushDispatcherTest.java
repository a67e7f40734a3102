/*
 * Checks how PushDispatcher routes a request by its topic, using the dispatcher's static handler
 * tables. setUp registers one exact handler for /push/a and one pattern handler for /push/.*, and
 * tearDown removes both again, since the tables are shared statics. Each handler only records its
 * own name and the request target. The reply callback set on every request records response
 * payloads, so the tests see both which handler ran and what the dispatcher answered by itself.
 */
package push;

import static org.junit.Assert.assertEquals;

import com.alibaba.doraemon.Doraemon;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import connection.ResponseHandler;

/** Pushes bridged from LiteRPC go through PushDispatcher to the handler of their topic. */
@RunWith(RobolectricTestRunner.class)
public class PushDispatcherTest {
    /**
     * Each entry is a handler name, a space and the request target, in call order.
     */
    private final List<String> handled = new ArrayList<>();
    /**
     * Stays empty whenever a handler runs, because neither handler replies.
     */
    private final List<Integer> replies = new ArrayList<>();
    /**
     * Kept as one instance so tearDown removes the same key; Pattern does not override equals, so
     * a freshly compiled equal regex would miss it.
     */
    private final Pattern pattern = Pattern.compile("/push/.*");

    @Before
    public void setUp() {
        Doraemon.init(RuntimeEnvironment.getApplication());
        PushDispatcher.exactHandlers.put("/push/a", handler("exact"));
        // This pattern also covers /push/a, so the first test shows the exact table is consulted
        // first.
        PushDispatcher.patternHandlers.put(pattern, handler("pattern"));
    }

    @After
    public void tearDown() {
        PushDispatcher.exactHandlers.remove("/push/a");
        PushDispatcher.patternHandlers.remove(pattern);
    }

    private ResponseHandler<Request, Response> handler(String name) {
        // The reply argument is ignored, so a handled push adds nothing to replies.
        return (request, reply) -> handled.add(name + " " + request.getTarget());
    }

    private void dispatch(String topic) {
        Request request = new Request(topic);
        // Captures what the dispatcher sends back on its own, such as 400 for a topic no handler
        // takes.
        request.handler = response -> replies.add(response.payload);
        PushDispatcher.dispatch(request);
    }

    @Test
    public void exactTopicWinsOverPatternsWhichMustMatchTheWholeTopic() {
        // /push/a has both handlers available, while /push/b has only the pattern.
        dispatch("/push/a");
        dispatch("/push/b");
        assertEquals(Arrays.asList("exact /push/a", "pattern /push/b"), handled);
        assertEquals(Collections.emptyList(), replies);
    }

    @Test
    public void topicNoHandlerTakesOrEmptyIsAnswered400() {
        // The topic contains /push/b but not at its start, so the pattern must match the whole
        // topic for it to be refused.
        dispatch("x/push/b");
        dispatch("");
        assertEquals(Collections.emptyList(), handled);
        // Gives one 400 per dispatched request, in dispatch order.
        assertEquals(Arrays.asList(400, 400), replies);
    }
}
