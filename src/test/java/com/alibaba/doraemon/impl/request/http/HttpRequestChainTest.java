/*
 * Runs requests against an HttpServer on a free local port. /hello echoes the query and the X-Test
 * header; /missing answers 404 and counts its hits. Capture stands in for ResponseDelivery and
 * keeps the last response or error. Each dispatcher's run() is called directly on the test thread,
 * so results are inspected right after. The tests cover parameters and headers in the chain, retry
 * on an error status, a single final download segment, two requests to one URL where only the
 * first may merge, and a cache-only read of a partly saved body.
 */
package com.alibaba.doraemon.impl.request.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.IDoraemonSwitchProvider;
import com.alibaba.doraemon.impl.request.CacheClientManager;
import com.alibaba.doraemon.impl.request.DefaultRetryPolicy;
import com.alibaba.doraemon.impl.request.HugeFileDLHandler2;
import com.alibaba.doraemon.impl.request.InputStreamRequest;
import com.alibaba.doraemon.impl.request.NetworkDispatcher;
import com.alibaba.doraemon.impl.request.RequestClientV2;
import com.alibaba.doraemon.impl.request.RequestQueueV2;
import com.alibaba.doraemon.impl.request.ResponseDelivery;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.Volley;
import com.alibaba.doraemon.impl.request.VolleyResponse;
import com.alibaba.doraemon.lwp.LWPFileSegment;
import com.alibaba.doraemon.request.RequestInputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP request through NetworkDispatcherV3 and its interceptor chain, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestChainTest {
    private HttpServer server;
    private String base;
    /**
     * Counts requests that reach /missing, so the retry test can prove how many attempts hit the
     * server. Each test gets a new instance, so it starts at zero.
     */
    private final AtomicInteger missingHits = new AtomicInteger();

    /**
     * Each postResponse and postError overwrites the previous value, so only the last delivery is
     * visible.
     */
    private static class Capture implements ResponseDelivery {
        VolleyResponse<?> response;
        VolleyError error;

        @Override
        public void postResponse(VolleyRequest<?> request, VolleyResponse<?> response) {
            this.response = response;
        }

        @Override
        public void postResponse(VolleyRequest<?> request, VolleyResponse<?> response, Runnable runnable) {
            this.response = response;
        }

        @Override
        public void postError(VolleyRequest<?> request, VolleyError error) {
            this.error = error;
        }

        /**
         * This overload carries no response, so nothing is recorded.
         */
        @Override
        public void postResponse(VolleyRequest<?> request, Runnable runnable) {
        }
    }

    /**
     * Declares the exact UTF-8 byte length before writing, so the client gets a fixed
     * Content-Length. Closing the body stream ends the exchange.
     */
    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    @Before
    public void setUp() throws IOException {
        Doraemon.init(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, which is read back after start to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // For bizType=test and X-Test: yes the reply is "hello bizType=test ua=yes", which the
        // first test compares against.
        server.createContext("/hello", exchange -> answer(exchange, 200,
                "hello " + exchange.getRequestURI().getRawQuery() + " ua=" + exchange.getRequestHeaders().getFirst("X-Test")));
        server.createContext("/missing", exchange -> {
            missingHits.incrementAndGet();
            answer(exchange, 404, "nope");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private InputStreamRequest request(String path) {
        return new InputStreamRequest(0, base + path, null);
    }

    @Test
    public void chainSendsParamsAndHeadersAndDeliversTheBody() throws IOException {
        InputStreamRequest request = request("/hello");
        Map<String, String> params = new HashMap<String, String>();
        params.put("bizType", "test");
        request.addReqeustParams(params);
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Test", "yes");
        request.addRequestHeaders(headers);
        Capture capture = new Capture();

        // run() executes on the test thread, so Capture holds the outcome as soon as it returns.
        new NetworkDispatcherV3(request, capture).run();

        assertNull(capture.error);
        assertTrue(capture.response.isSuccess());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The result is a stream, read in 256-byte chunks until read returns -1.
        RequestInputStream in = (RequestInputStream) capture.response.result;
        byte[] buffer = new byte[256];
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        assertEquals("hello bizType=test ua=yes", body.toString("UTF-8"));
    }

    @Test
    public void serverErrorFallsBackToThePlatformStackOnTheLastAttemptThenFails() {
        InputStreamRequest request = request("/missing");
        // Overrides only the retry count, leaving the rest of the default policy.
        request.setRetryPolicy(new DefaultRetryPolicy() {
            @Override
            public int getRetryCount() {
                return 1;
            }
        });
        Capture capture = new Capture();

        new NetworkDispatcherV3(request, capture).run();

        assertNull(capture.response);
        assertNotNull(capture.error);
        // The 404 arrives as an error that carries the network response and its status code, and
        // no response is delivered.
        assertEquals(404, capture.error.networkResponse.statusCode);
        // one try over OkHttp, then the forced platform try
        assertEquals(2, missingHits.get());
    }

    @Test
    public void hugeDownloadWhoseOnlySegmentIsTheLastFailsWithTheRangeError() {
        List<String> errors = new ArrayList<String>();
        // Each reported error's message is collected.
        HugeFileDLHandler2 handler = new HugeFileDLHandler2((code, message) -> errors.add(message), 0);
        // Covers bytes 0 to 3 of a 4-byte file, so this one segment is also the last. It carries
        // no CRC.
        LWPFileSegment only = new LWPFileSegment() {
            public long getStart() { return 0; }
            public long getEnd() { return 3; }
            public int getTotalLength() { return 4; }
            public byte[] getData() { return new byte[4]; }
            public String getCrc64() { return null; }
            public void cancel() { }
        };

        // finishSegment returns false and reports exactly one message, the range error.
        assertFalse(handler.finishSegment(new Capture(), request("/hello"), only));
        assertEquals(Arrays.asList("File Segment range error !!!"), errors);
    }

    @Test
    public void withMergeOnARequestThatMayNotMergeRunsBesideTheRunningOneAndDelivers() throws InterruptedException {
        // The /slow handler blocks until both requests are submitted, so the first is still in
        // flight when the second is queued.
        CountDownLatch bothQueued = new CountDownLatch(1);
        AtomicInteger slowHits = new AtomicInteger();
        server.createContext("/slow", exchange -> {
            slowHits.incrementAndGet();
            try {
                bothQueued.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answer(exchange, 200, "slow");
        });
        // Swaps the static switch provider so merge_request_opt_android reads as open while every
        // other switch keeps its default. The finally block clears it again.
        ReflectionHelpers.setStaticField(DoraemonSwitch.class, "sProvider", new IDoraemonSwitchProvider() {
            public boolean isFeatureOpen(String group, String key, boolean defaultValue) {
                return "merge_request_opt_android".equals(key) || defaultValue;
            }
            public String getAbKeyString(String group, String key, String defaultValue) { return defaultValue; }
            public byte[] decodeFromSatellite(java.io.InputStream data) { return null; }
        });
        try {
            // QUEUE is the static RequestQueueV2 that RequestClientV2 uses, read by reflection so
            // both clients can be submitted directly.
            RequestQueueV2 queue = ReflectionHelpers.getStaticField(RequestClientV2.class, "QUEUE");
            RequestClientV2 running = new RequestClientV2();
            running.setRequestUrl(base + "/slow");
            // Only running allows merging, so alone is expected to get its own request rather than
            // share running's.
            running.setMergeRequestEnable(true);
            RequestClientV2 alone = new RequestClientV2();
            alone.setRequestUrl(base + "/slow");

            queue.execute(running);
            queue.execute(alone);
            bothQueued.countDown();
            // Polls every 20 ms for up to 10 seconds until both clients report dead, idling the
            // main looper on each pass so anything posted there runs.
            for (long end = System.currentTimeMillis() + 10000; !(running.isDead() && alone.isDead())
                    && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertTrue(running.isDead());
            assertTrue(alone.isDead());
            // Two hits on /slow show that the second request reached the server on its own.
            assertEquals(2, slowHits.get());
        } finally {
            ReflectionHelpers.setStaticField(DoraemonSwitch.class, "sProvider", null);
        }
    }

    @Test
    public void partlySavedBodyWithoutContentLengthIsNoCacheHit() {
        RequestClientV2 client = new RequestClientV2();
        client.setRequestUrl(base + "/hello");
        client.setReadCacheOnly(true);
        InputStreamRequest request = new InputStreamRequest(0, base + "/hello", client);
        request.setShouldCache(true);
        // Stores the three bytes "hel" at offset 0 for this client, with "{}" as the accompanying
        // data, so no content length is recorded.
        CacheClientManager.getInstance().getDefaultCacheClient().onSaveSegmentData(client, 0,
                new ByteArrayInputStream("hel".getBytes(StandardCharsets.UTF_8)), false, "{}".getBytes());
        Capture capture = new Capture();

        // Goes through NetworkDispatcher with Volley's shared network. The client reads cache
        // only, and the partial entry is not served, so an error is delivered instead of a
        // response.
        new NetworkDispatcher(request, Volley.instance(null).network(), capture).run();

        assertNull(capture.response);
        assertNotNull(capture.error);
    }
}
