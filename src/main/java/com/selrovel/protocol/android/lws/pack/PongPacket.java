/*
 * PONG packet; unlike PingPacket, it leaves the header flag unchanged.
 */
package com.selrovel.protocol.android.lws.pack;

public final class PongPacket extends Packet {
  public PongPacket(int version) {
    super(version, PacketType.PONG);
  }

  public PongPacket(PacketHeader header, PacketBody body) {
    super(header, body);
  }
}
