/*
 * Turns the client's WTLS frames into bytes for the transport with the LWS PackCodec: the hello, ping and
 * pong frames go out in clear, data and control frames through their session's cipher.
 */
package com.selrovel.lws.client;

import com.selrovel.lws.protocol.ControlRequest;
import com.selrovel.lws.protocol.Data;
import com.selrovel.lws.protocol.HelloRequest;
import com.selrovel.protocol.android.lws.pack.Packet;

import java.nio.ByteBuffer;

public final class ClientSideCodec {
    public static ByteBuffer encode(HelloRequest hello) {
        return hello.channel.packer.encode(hello.channel.headerBuilder);
    }

    /** A ping or pong frame. */
    public static ByteBuffer encode(Packet packet) {
        return ClientContext.CLEAR.encode(packet);
    }

    public static ByteBuffer encode(Data data) {
        return data.codec.encode(data.packet);
    }

    public static ByteBuffer encode(ControlRequest request) {
        return request.codec.encode(request.packet);
    }
}
