/*
 * A control frame of a WTLS session (frame type 2, between the hello request 1 and data 3), encrypted with
 * the session cipher; its extra data is the frame's payload, e.g. a key index byte and the key.
 */
package com.selrovel.lws.protocol;

import com.selrovel.protocol.android.lws.pack.PackCodec;
import com.selrovel.protocol.android.lws.pack.Packet;
import com.selrovel.protocol.android.lws.pack.StreamCipher;

import java.nio.ByteBuffer;

public final class ControlRequest {
    public static final int TYPE = 2;
    public final Packet packet;
    public final PackCodec codec;

    public ControlRequest(StreamCipher cipher, int version) {
        this.codec = new PackCodec(cipher);
        this.packet = new Packet(new Packet.PacketHeader(version, TYPE), new Packet.PacketBody());
    }

    public void putExtraData(byte[] data) {
        packet.body.payload = ByteBuffer.wrap(data);
    }
}
