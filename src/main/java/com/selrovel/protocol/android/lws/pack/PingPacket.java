/*
 * PING packet; both constructors force the header flag to 1, even for a decoded header.
 */
package com.selrovel.protocol.android.lws.pack;

public final class PingPacket extends Packet {
  public PingPacket(int version) {
    super(version, PacketType.PING);
    this.header.flag = 1;
  }

  public PingPacket(PacketHeader header, PacketBody body) {
    super(header, body);
    this.header.flag = 1;
  }
}
