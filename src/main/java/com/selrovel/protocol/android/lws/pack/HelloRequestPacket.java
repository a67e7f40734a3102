/*
 * HELLO_REQUEST packet; its constructor sets the header flag to 1.
 */
package com.selrovel.protocol.android.lws.pack;

public final class HelloRequestPacket extends Packet {
  public HelloRequestPacket(int version) {
    super(version, PacketType.HELLO_REQUEST);
    this.header.flag = 1;
  }
}
