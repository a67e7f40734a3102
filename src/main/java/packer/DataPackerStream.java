/*
 * Writes a one-byte type tag followed by a fixed-size big-endian payload through a
 * DataOutputStream wrapped around the given stream.
 */
package packer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class DataPackerStream implements PackerStream {
    public final DataOutputStream out;

    public DataPackerStream(OutputStream out) {
        this.out = new DataOutputStream(out);
    }

    @Override // java.io.Flushable
    public final void flush() throws IOException {
    }

    /**
     * Emits three bytes, the tag and then the short high byte first; for example, 300 is sent as
     * the tag followed by 0x01 0x2C.
     */
    public final void writeByteShort(byte type, short s) throws IOException {
        this.out.write(type);
        this.out.writeShort(s);
    }

    public final void writeByteInt(byte type, int v) throws IOException {
        this.out.write(type);
        this.out.writeInt(v);
    }

    /**
     * Emits two bytes: the tag and then the single payload byte.
     */
    public final void writeBytePair(byte type, byte v) throws IOException {
        this.out.write(type);
        this.out.write(v);
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final void close() throws IOException {
        this.out.close();
    }
}
