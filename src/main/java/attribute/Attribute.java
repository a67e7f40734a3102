/*
 * One TLV attribute of an LWS packet: a header with the type and the value's length, and the value's bytes.
 */
package attribute;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class Attribute {
    public AttributeHeader header;
    public AttributeValue value;

    public Attribute() {
    }

    public Attribute(int type, byte[] data) {
        this.header = new AttributeHeader();
        this.header.type = type;
        this.header.length = data.length;
        this.value = new AttributeValue(ByteBuffer.wrap(data));
    }

    public Attribute(int type, String text) {
        this(type, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A numeric value as the 4-byte big-endian int PacketBody.getNumericValue reads back.
     */
    public Attribute(int type, long value) {
        this(type, ByteBuffer.allocate(4).putInt((int) value).array());
    }

    public static final class AttributeHeader {
        public int type;
        public int length;
    }

    public static class AttributeValue {
        public final ByteBuffer buffer;

        public AttributeValue(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        public int length() {
            return buffer == null ? 0 : buffer.remaining();
        }

        public void writeTo(ByteBuffer out) {
            if (buffer != null) {
                out.put(buffer.duplicate());
            }
        }

        public byte[] getBytes() {
            byte[] bytes = new byte[length()];
            if (buffer != null) {
                buffer.duplicate().get(bytes);
            }
            return bytes;
        }
    }

    /**
     * A value read as a big-endian int on first use; -2 means not read yet.
     */
    public static final class CachedIntValue extends AttributeValue {
        public final AttributeValue source;
        public long cached = -2L;

        public CachedIntValue(AttributeValue source) {
            super(source.buffer);
            this.source = source;
        }
    }

    /**
     * A value read as an unsigned big-endian short on first use; -2 means not read yet.
     */
    public static final class CachedShortValue extends AttributeValue {
        public final AttributeValue source;
        public long cached = -2L;

        public CachedShortValue(AttributeValue source) {
            super(source.buffer);
            this.source = source;
        }
    }
}
