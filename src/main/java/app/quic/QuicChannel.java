/*
 * Connection that can also send data addressed to a link id; TAG is an attribute key named
 * "quic-push".
 */
package app.quic;

import app.attributes.AttributeKey2;

import com.selrovel.protocol.android.lwp.Connection;

import java.nio.ByteBuffer;

public interface QuicChannel extends Connection {
    AttributeKey2<String> TAG = new AttributeKey2<String>("quic-push");

    void writeToLink(String linkId, ByteBuffer data);
}
