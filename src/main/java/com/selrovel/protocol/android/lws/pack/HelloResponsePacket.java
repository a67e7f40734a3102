/*
 * Wraps a decoded HELLO_RESPONSE header and body; PackCodec.decode creates it.
 */
package com.selrovel.protocol.android.lws.pack;

public final class HelloResponsePacket extends Packet {
  public HelloResponsePacket(PacketHeader header, PacketBody body) {
    super(header, body);
  }
}
