/*
 * Delivers one encoded frame through a fake Connection to a DefaultLwpConnection and checks that
 * the decoded Request reaches a ServerMessageListener once, tagged with the link's key. The fake
 * records the listener that DefaultLwpConnection registers on it, and the test calls that listener
 * directly as if the frame had come off the wire.
 */
package com.selrovel.protocol.android.lwp;

import static org.junit.Assert.assertEquals;

import app.lwp.transport.FrameCodec;
import app.net.Message2;
import app.quic.QuicChannel;
import com.selrovel.protocol.core.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Frames arriving on the wrapped link are decoded and handed to the message listeners. */
@RunWith(RobolectricTestRunner.class)
public class DefaultLwpConnectionTest {
    /**
     * Set only when DefaultLwpConnection calls addListener on the link, and used by the test to
     * inject a frame.
     */
    private Connection.ConnectionListener events;
    private final List<Message2> received = new ArrayList<>();

    /**
     * Only addListener and getKey do anything; the other methods are empty or return null.
     */
    private final Connection link = new Connection() {
        public void addListener(ConnectionListener listener) { events = listener; }
        public String getKey() { return "link-1"; }
        public void close() {}
        public void write(ByteBuffer data) {}
        public void removeListener(ConnectionListener listener) {}
        public URI getUri() { return null; }
        public void connect(URI uri) {}
        public void send(ByteBuffer data, boolean binary) {}
        public void close(Throwable cause) {}
    };

    @Test
    public void pushFrameReachesListenersTaggedWithItsLink() throws Exception {
        // Built with a FrameCodec of the same arguments as the one that encodes the frame below,
        // so the frame decodes back to the request.
        DefaultLwpConnection conn = new DefaultLwpConnection(new ConnectionStats(false), link, null, new FrameCodec(150, 1000, 1));
        conn.addListener(new DefaultLwpConnection.ServerMessageListener() {
            public void onMessage(Connection c, Message2 message) { received.add(message); }
            public void onPong() {}
            public void onPubKeyMissing(Connection c) {}
            public void onPingTimeout() {}
            public void onPubKeyInvalid(Connection c) {}
            public void onHelloSent() {}
            public void onStart(Connection c) {}
            public void onStop(Connection c) {}
            public void onOpen(Connection c) {}
            public void onMessage(Connection c, ByteBuffer content) {}
            public void onError(Connection c, Throwable cause) {}
            public void onClosed(Connection c, Throwable cause) {}
        });

        // events is non-null here only because the constructor or addListener registered on link;
        // the call plays the role of a frame arriving.
        events.onMessage(link, new FrameCodec(150, 1000, 1).encode(Request.create("/push/a")));

        // Exactly one message reaches the listener for the one frame.
        assertEquals(1, received.size());
        assertEquals("/push/a", ((Request) received.get(0)).payload);
        // The link's getKey value, "link-1", is attached to the message under QuicChannel.TAG.
        assertEquals("link-1", received.get(0).slotFor(QuicChannel.TAG).get());
    }
}
