/*
 * Holds the packet model shared by PackCodec and the packet subclasses. A header carries version,
 * type code, length, attrCount and flag, and a body carries attributes keyed by type plus an
 * optional trailing payload. Outgoing packets start with an empty body and a header from a
 * PacketType code; decoded packets receive both from PackCodec. PacketBody.parse reads attributes
 * as read-only views over the frame bytes, and getNumericValue turns a value into a number on
 * demand and caches it.
 */
package com.selrovel.protocol.android.lws.pack;

import android.util.SparseArray;

import attribute.Attribute;
import app.logging.LwpLog;

import java.nio.ByteBuffer;

public class Packet {
  public final PacketHeader header;
  public final PacketBody body;

  public Packet(int version, PacketType type) {
    // length, attrCount and flag start at 0 and are filled in later by subclasses or by encode.
    this.header = new PacketHeader(version, type.code);
    this.body = new PacketBody();
  }

  public Packet(PacketHeader header, PacketBody body) {
    this.header = header;
    this.body = body;
  }

  public enum PacketType {
    HELLO_RESPONSE(0x00),
    HELLO_REQUEST(0x01),
    DATA(0x03),
    PING(0x04),
    PONG(0x05);

    public final int code;

    PacketType(int code) {
      this.code = code;
    }
  }

  public static final class PacketHeader {
    public final int version;
    public final int type;
    /**
     * Counts body bytes; it must fit in 12 bits on the wire, and for decrypted frames it holds the
     * plaintext length.
     */
    public int length;
    /**
     * Attribute Count
     */
    public int attrCount;
    /**
     * Only bit 7 of the wire word; a decoded flag of 1 means the body was not encrypted.
     */
    public int flag;

    public PacketHeader(int version, int type) {
      this.version = version;
      this.type = type;
    }

    public PacketHeader(int version, int type, int length, int attrCount, int flag) {
      this.version = version;
      this.type = type;
      this.length = length;
      this.attrCount = attrCount;
      this.flag = flag;
    }
  }

  public static final class PacketBody {
    public final SparseArray<Attribute> attributes;
    /**
     * Bytes after the attributes; in decoded packets this is a read-only view whose limit is the
     * body's end.
     */
    public ByteBuffer payload;
    // attribute count written to the header
    public int attrCount;

    public PacketBody() {
      attributes = new SparseArray<>();
    }

    public final void addAttribute(Attribute attribute) {
      // A null header is keyed as -1. Adding a second attribute of the same type replaces the
      // first, yet attrCount still rises by 2.
      attributes.put(attribute.header == null ? -1 : attribute.header.type, attribute);
      ++attrCount;
    }

    /**
     * Returns -1 when the attribute or its value is missing, or when too few bytes remain. The
     * first call wraps the value as a short reader when the header length is 2 and as an int
     * reader otherwise, then recurses once.
     */
    public final long getNumericValue(int type) {
      Attribute attr = attributes.get(type);
      if (attr == null) {
        return -1;
      }

      Attribute.AttributeValue val = attr.value;
      if (val == null) return -1;

      // -2 marks a value that has not been read yet
      if (val instanceof Attribute.CachedIntValue) {
        // The int is read signed and big-endian, and the read consumes 4 bytes of the source
        // buffer.
        Attribute.CachedIntValue intVal = (Attribute.CachedIntValue) val;
        if (intVal.cached == -2L) {
          if (intVal.source == null || intVal.source.buffer == null || intVal.source.buffer.remaining() < 4) {
            return -1;
          }
          intVal.cached = intVal.source.buffer.getInt();
        }
        return intVal.cached;
      } else if (val instanceof Attribute.CachedShortValue) {
        Attribute.CachedShortValue shortVal = (Attribute.CachedShortValue) val;
        if (shortVal.cached != -2L) return shortVal.cached;

        if (shortVal.source == null || shortVal.source.buffer == null || shortVal.source.buffer.remaining() < 2) {
          return -1;
        }

        // Masking makes the result unsigned, so bytes ff fe give 65534 rather than -2.
        shortVal.cached = shortVal.source.buffer.getShort() & 0xffff;
        return shortVal.cached;
      } else if (attr.header.length == 2) {
        attr.value = new Attribute.CachedShortValue(val);
      } else {
        attr.value = new Attribute.CachedIntValue(val);
      }
      // The recursion now takes one of the cached branches above.
      return getNumericValue(type);
    }

    /**
     * Returns null if the buffer holds fewer than totalLength bytes or if any attribute is
     * truncated. Each attribute is a type byte, an unsigned 2-byte length and the value; for
     * example, bytes 05 00 02 ab cd give type 5 with value ab cd and advance 5 bytes.
     */
    public static PacketBody parse(ByteBuffer buffer, int attrCount, int totalLength) {
      if (buffer.remaining() < totalLength) {
        LwpLog.logError("[pack] load body err remain " + buffer.remaining() + " < " + totalLength);
        return null;
      }

      Attribute attribute;
      // This is the end position of the body; bytes between the last attribute and this point
      // become the payload.
      final int bodyEnd = buffer.position() + totalLength;

      final PacketBody body = new PacketBody();
      for (int i = 0; i < attrCount; ++i) {
        if (buffer.remaining() < 3) {
          LwpLog.logError("[pack] load attr err, remain " + buffer.remaining() + " < 3");
          attribute = null;
        } else {
          final Attribute.AttributeHeader attrHeader = new Attribute.AttributeHeader();
          attrHeader.type = buffer.get() & 0xff;
          attrHeader.length = buffer.getShort() & 0xffff;
          if (buffer.remaining() < attrHeader.length) {
            LwpLog.logError("[pack] load attr header err, remain " + buffer.remaining() + " < " + attrHeader.length);
            attribute = null;
          } else {
            attribute = new Attribute();
            attribute.header = attrHeader;
            // The value shares bytes with the frame buffer instead of copying them, and is capped
            // at the attribute's length.
            attribute.value = new Attribute.AttributeValue(buffer.asReadOnlyBuffer().limit(buffer.position() + attrHeader.length));
            buffer.position(buffer.position() + attrHeader.length);
          }
        }
        if (attribute == null) {
          return null;
        }
        body.addAttribute(attribute);
      }
      // For example, a 20-byte body whose attributes use 8 bytes leaves a 12-byte payload starting
      // at the current position.
      if (bodyEnd > buffer.position()) {
        body.payload = buffer.asReadOnlyBuffer();
        body.payload.limit(bodyEnd);
      }
      return body;
    }

  }
}
