/*
 * Client side of one WTLS 2.0 session, on the LWS frames and crypto of the build: the hello carries an
 * X25519 key exchanged with the server's certificate key for the SNI (SecureChannel), and data then goes in
 * ChaCha20-Poly1305 frames, split into numbered chunks above MAX_DATA bytes as in LWS 3.0. onReadBytes
 * decodes what the server sends: data is returned, session events go to the LwsListener.
 */
package com.selrovel.lws.client;

import com.selrovel.lws.protocol.Data;
import com.selrovel.lws.protocol.HelloRequest;
import com.selrovel.lws.protocol.LwsException;
import com.selrovel.lws.protocol.LwsListener;
import com.selrovel.protocol.android.lws.pack.DataPacket;
import com.selrovel.protocol.android.lws.pack.HelloResponsePacket;
import com.selrovel.protocol.android.lws.pack.PackCodec;
import com.selrovel.protocol.android.lws.pack.Packet;
import com.selrovel.protocol.android.lws.pack.PingPacket;
import com.selrovel.protocol.android.lws.pack.PongPacket;
import com.selrovel.protocol.android.lws.pack.StreamCipher;

import java.nio.ByteBuffer;
import java.util.List;

import app.crypto.SecureChannel;
import attribute.Attribute;

public final class ClientContext {
    /** Frames in clear (hello, ping, pong) use no cipher. */
    static final PackCodec CLEAR = new PackCodec(null);
    public static final int MAX_DATA = 4040;

    public final int version = 2;
    public final SecureChannel channel;
    /** Id of an earlier session to resume, sent in the hello; null starts a new one. */
    public byte[] session;

    public ClientContext(String sni, byte[] certificate, String userAgent, String extension) {
        this.channel = new SecureChannel(certificate, sni, userAgent, extension);
    }

    public void setSession(byte[] session) {
        this.session = session;
    }

    public HelloRequest helloRequest() {
        if (session != null) {
            channel.headerBuilder.body.addAttribute(new Attribute(0, session));
        }
        return new HelloRequest(channel);
    }

    public StreamCipher getCipher() {
        return channel.packer.cipher;
    }

    public PingPacket ping() {
        return new PingPacket(version);
    }

    /** Splits payload into data frames; one frame, without chunk attributes, when it fits. */
    public void dataRequest(byte[] payload, List<Data> out) {
        int count = Math.max(1, (payload.length + MAX_DATA - 1) / MAX_DATA);
        int chunkId = channel.counter.incrementAndGet() & 0xffff;
        for (int i = 0; i < count; i++) {
            DataPacket packet = new DataPacket(version);
            if (count > 1) {
                packet.body.addAttribute(new Attribute(0, chunkId));
                packet.body.addAttribute(new Attribute(1, (long) payload.length));
            }
            packet.body.payload = ByteBuffer.wrap(payload, i * MAX_DATA, Math.min(MAX_DATA, payload.length - i * MAX_DATA));
            out.add(new Data(packet, channel.packer));
        }
    }

    /**
     * Appends the bytes read to the session buffer and decodes every whole frame; a partial frame waits
     * for the next read. Each complete payload is added to out.
     */
    public void onReadBytes(ByteBuffer in, List<byte[]> out, LwsListener listener) {
        channel.buffer.put(in);
        channel.buffer.flip();
        try {
            Packet packet;
            while ((packet = channel.packer.decode(channel.buffer)) != null) {
                if (packet instanceof DataPacket) {
                    ByteBuffer data = packet.body == null ? null : channel.unpack((DataPacket) packet);
                    if (data != null && data.remaining() > 0) {
                        byte[] bytes = new byte[data.remaining()];
                        data.get(bytes);
                        out.add(bytes);
                    }
                } else if (packet instanceof PingPacket) {
                    listener.onPing();
                } else if (packet instanceof PongPacket) {
                    listener.onPong();
                } else if (packet instanceof HelloResponsePacket) {
                    long status = packet.body == null ? -1 : packet.body.getNumericValue(130);
                    if (status == 200 || status == 411) {
                        listener.onHandshake();
                    } else {
                        listener.onFailure(new LwsException("handShake failed, return code: " + status));
                    }
                }
            }
        } catch (StreamCipher.CipherException | SecureChannel.PackException e) {
            listener.onFailure(new LwsException(e.getMessage()));
        } finally {
            channel.buffer.compact();
        }
    }
}
