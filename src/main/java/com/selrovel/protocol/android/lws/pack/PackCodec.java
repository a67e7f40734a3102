/*
 * Turns Packet objects into wire frames and parses frames back into packets. encode sizes the
 * body, writes a 2-byte type/length word and, when version is above 0, a version/attrCount/flag
 * word. Types 1, 4 and 5 are copied in clear; all others are encrypted through the cipher, which
 * must be a ChaCha20Cipher. decode reads one frame at the buffer's position, decrypts bodies whose
 * flag is not 1, builds the matching packet subclass and moves the buffer past the frame.
 * buildHelloRequest assembles a version 2 hello request.
 */
package com.selrovel.protocol.android.lws.pack;

import attribute.Attribute;
import buffer.ByteBufferPool;
import app.crypto.ChaCha20Cipher;
import app.logging.LwpLog;

import java.nio.ByteBuffer;

public final class PackCodec {
  public final StreamCipher cipher;

  public PackCodec(StreamCipher cipher) {
    this.cipher = cipher;
  }

  /**
   * A null packet gives null; otherwise the result is a flipped buffer from ByteBufferPool, ready
   * to read.
   */
  public ByteBuffer encode(Packet packet) {
    if (packet == null) {
      return null;
    }
    // compute body length
    Packet.PacketHeader header = packet.header;
    // Each attribute costs 3 bytes (type byte plus 2-byte length) plus its value; for example,
    // values of 1 and 16 bytes plus a 10-byte payload give 4 + 19 + 10 = 33.
    Packet.PacketBody body = packet.body;
    int len = 0;
    for (int i = 0, size = body.attributes.size(); i < size; i++) {
      Attribute attribute = body.attributes.valueAt(i);
      Attribute.AttributeValue val = attribute.value;
      len += val != null ? 3 + val.length() : 3;
    }
    // remaining() is used so the payload is measured without being consumed.
    header.length = body.payload != null ? len + body.payload.remaining() : len;
    packet.header.attrCount = body.attrCount;
    ByteBuffer packetBuffer;
    // HELLO_REQUEST, PING and PONG go out in clear; every other type, DATA included, goes through
    // the cipher branch.
    switch (packet.header.type) {
      case 0x01:
      case 0x04:
      case 0x05: {
        // The first word puts the type in the top 4 bits and the length in the low 12, so length
        // must stay within 0..4095; for example, type 1 with length 33 gives 0x1000 | 0x21 =
        // 0x1021.
        packetBuffer = ByteBufferPool.acquire(4 + header.length);
        // header: type and length, then version, attribute count and flag
        packetBuffer.putShort((short) (header.type << 12 | header.length));
        // The second word holds version in bits 14-15, attrCount in bits 8-13 and flag in bit 7;
        // for example, version 2, 3 attributes and flag 1 give 0x8000 | 0x0300 | 0x0080 = 0x8380.
        if (header.version > 0) {
          packetBuffer.putShort((short) (header.attrCount << 8 | header.version << 14 | (header.flag << 7)));
        }
        if (packet.header.length > 0) {
          for (int i = 0, attributeCount = packet.body.attributes.size(); i < attributeCount; i++) {
            Attribute attr = packet.body.attributes.valueAt(i);
            // Attributes with a null header or value are not written.
            if (attr.header != null && attr.value != null) {
              packetBuffer.put((byte) attr.header.type);
              packetBuffer.putShort((short) attr.header.length);
              attr.value.writeTo(packetBuffer);
            }
          }
          if (packet.body.payload != null) {
            // put advances the payload's position, so the payload is spent after one encode.
            packetBuffer.put(packet.body.payload);
          }
        }
        packetBuffer.flip();
        break;
      }
      default: {
        // Capacity is header.length plus 20, and the first 4 bytes hold the header.
        packetBuffer = ByteBufferPool.acquire(header.length + 20);
        // leave room for the header, written after encryption
        packetBuffer.position(4);
        ByteBuffer plainBuffer = ByteBufferPool.acquire(packet.header.length);
        for (int i = 0, attributeCount = packet.body.attributes.size(); i < attributeCount; i++) {
          Attribute attr = packet.body.attributes.valueAt(i);
          if (attr.header != null && attr.value != null) {
            plainBuffer.put((byte) attr.header.type);
            plainBuffer.putShort((short) attr.header.length);
            attr.value.writeTo(plainBuffer);
          }
        }
        if (packet.body.payload != null) {
          plainBuffer.put(packet.body.payload);
        }
        plainBuffer.flip();
        // The cast fails with ClassCastException unless the cipher is a ChaCha20Cipher.
        ChaCha20Cipher chaCha20Cipher = (ChaCha20Cipher) cipher;
        // encrypt returns the ciphertext length, which replaces header.length, so the header
        // written next describes the ciphertext.
        packet.header.length = chaCha20Cipher.encrypt(plainBuffer, packetBuffer);
        packetBuffer.position(0);
        packetBuffer.putShort((short) (header.type << 12 | header.length));
        if (header.version > 0) {
          packetBuffer.putShort((short) (header.attrCount << 8 | header.version << 14 | (header.flag << 7)));
        }
        // The position is set to just past the ciphertext so that flip sets the limit at the
        // frame's end; the header is taken as 4 bytes here.
        packetBuffer.position(packet.header.length + 4);
        packetBuffer.flip();
        break;
      }
    }

    return packetBuffer;
  }

  /**
   * Returns null when the buffer is null, shorter than 4 bytes or holds an incomplete frame, and
   * for unsupported types. Throws CipherException when decryption yields 0 bytes.
   */
  public Packet decode(ByteBuffer buffer) throws StreamCipher.CipherException {
    Packet packet = null;

    if (buffer != null && buffer.remaining() >= 4) {
      // The wrapped view shares the array, so reading it leaves the caller's position unchanged;
      // the buffer must be array-backed.
      final ByteBuffer headerBuffer = ByteBuffer.wrap(buffer.array(), buffer.position(), buffer.remaining());
      if (headerBuffer == null || headerBuffer.remaining() < 4) {
        LwpLog.logError("[pack] load header err "
          + (headerBuffer == null ? null : headerBuffer.remaining()));
        throw new IllegalArgumentException("header byte array mismatched");
      }
      int header0 = headerBuffer.getShort();
      int header1 = headerBuffer.getShort();
      // Decoding example: header0 0x3021 gives type 3 and length 33, and header1 0x8380 gives
      // version 2, attrCount 3 and flag 1.
      final Packet.PacketHeader header = new Packet.PacketHeader((header1 & 0xc000) >> 14,
        (header0 & 0xf000) >> 12,
        header0 & 0xfff,
        (header1 & 0x3f00) >> 8,
        (header1 & 0x80) >> 7);
      // length on the wire, kept to skip the whole frame after decryption
      final int frameLength = header.length;
      // An incomplete frame returns null without moving the caller's buffer, so the same bytes can
      // be retried once more data arrives.
      if (frameLength > headerBuffer.remaining()) {
        return packet;
      }
      // The limit keeps parsing and decryption inside this frame.
      headerBuffer.limit(headerBuffer.position() + header.length);
      switch (header.type) {
        case 0x00: {
          // With flag 1 the body is parsed as it is; otherwise it is decrypted first. parse may
          // return null, which leaves the packet with a null body.
          if (header.flag == 1) {
            packet = new HelloResponsePacket(header, Packet.PacketBody.parse(headerBuffer, header.attrCount, header.length));
          } else {
            ByteBuffer plainBuffer = ByteBufferPool.acquire(header.length);
            ChaCha20Cipher chaCha20Cipher = (ChaCha20Cipher) cipher;
            // decrypt returns the plaintext length, and 0 is treated as failure.
            int length = chaCha20Cipher.decrypt(headerBuffer, plainBuffer);
            if (length == 0) {
              // decrypt failure
              LwpLog.logError("[pack] load decode err " + header.type + " " + header.length);
              throw new StreamCipher.CipherException("decode err data");
            }
            // The plaintext length replaces header.length, so parse checks against the decrypted
            // size; frameLength still holds the wire size.
            header.length = length;
            plainBuffer.limit(length);
            packet = new HelloResponsePacket(header, Packet.PacketBody.parse(plainBuffer, header.attrCount, header.length));
          }
          break;
        }
        case 0x03: {
          if (header.flag == 1) {
            packet = new DataPacket(header, Packet.PacketBody.parse(headerBuffer, header.attrCount, header.length));
          } else {
            ByteBuffer plainBuffer = ByteBufferPool.acquire(header.length);
            ChaCha20Cipher chaCha20Cipher = (ChaCha20Cipher) cipher;
            int length = chaCha20Cipher.decrypt(headerBuffer, plainBuffer);
            if (length == 0) {
              // decrypt failure
              LwpLog.logError("[pack] load decode err " + header.type + " " + header.length);
              throw new StreamCipher.CipherException("decode err data");
            }
            header.length = length;
            plainBuffer.limit(length);
            packet = new DataPacket(header, Packet.PacketBody.parse(plainBuffer, header.attrCount, header.length));
          }
          break;
        }
        case 0x04: {
          // PING and PONG bodies are never read, but their frame is still skipped below.
          packet = new PingPacket(header, null);
          break;
        }
        case 0x05: {
          packet = new PongPacket(header, null);
          break;
        }
        default: {
          // An unsupported type yields null but its frame is still consumed.
          LwpLog.logInfoFormatted("[pack] load unsupported %d %d %d %d",
            header.type, header.length, header.attrCount, header.flag);
          break;
        }
      }
      // The buffer moves by the wire length, not the decrypted one; for example, a 33-byte frame
      // moves it 37 bytes.
      buffer.position(buffer.position() + 4 + frameLength);
    }
    return packet;
  }

  /**
   * Attribute 1 with a single zero byte is always added. ssid, userId, signature and version are
   * added only when non-empty, while mars, dir and ephPubKey are added whenever they are non-null.
   * Attributes sit in a SparseArray keyed by type, which iterates in ascending key order, so
   * encode writes them in type order rather than in the order they were added.
   */
  public static
  HelloRequestPacket buildHelloRequest(byte[] ssid, String userId, byte[] signature,
                                       String mars, byte[] dir, byte[] ephPubKey, String version) {
    final HelloRequestPacket packet = new HelloRequestPacket(2);
    packet.body.addAttribute(new Attribute(1, new byte[]{0}));
    if (ssid != null && ssid.length > 0) {
      packet.body.addAttribute(new Attribute(3, ssid));
    }
    if (userId != null && userId.length() > 0) {
      packet.body.addAttribute(new Attribute(2, userId));
    }
    if (signature != null && signature.length > 0) {
      packet.body.addAttribute(new Attribute(0, signature));
    }
    if (mars != null) {
      packet.body.addAttribute(new Attribute(132, mars));
    }
    if (dir != null) {
      packet.body.addAttribute(new Attribute(4, dir));
    }
    if (ephPubKey != null) {
      packet.body.addAttribute(new Attribute(5, ephPubKey));
    }
    if (version != null && version.length() != 0) {
      packet.body.addAttribute(new Attribute(129, version));
    }
    return packet;
  }
}
