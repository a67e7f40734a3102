/*
 * Packet of type DATA (code 0x03), built empty for sending or from a decoded header and body.
 */
package com.selrovel.protocol.android.lws.pack;

import java.nio.ByteBuffer;

public final class DataPacket extends Packet {
  public DataPacket(int version) {
    super(version, PacketType.DATA);
  }

  public DataPacket(PacketHeader header, PacketBody body) {
    super(header, body);
  }

  /**
   * Allocates a heap buffer of length bytes; length is cast to int, so it must fit in an int.
   */
  public static final class Chunk {
    public final int id;
    public final long length;
    public final ByteBuffer buffer;

    public Chunk(int id, long length) {
      this.id = id;
      this.length = length;
      this.buffer = ByteBuffer.allocate((int) length);
    }
  }
}
