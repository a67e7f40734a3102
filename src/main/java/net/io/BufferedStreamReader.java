/*
 * Pulls bytes from an InputStream into a fixed 8-byte array: readFully blocks until the requested
 * count is held, and consume adds that count to a running total before emptying the buffer, so
 * calls alternate readFully then consume.
 */
package net.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class BufferedStreamReader implements DataSource {

    public final InputStream input;

    public final byte[] buffer;

    public final ByteBuffer byteBuffer;

    public int filled;

    public int consumed = 0;

    public int limit;

    public BufferedStreamReader(InputStream input, int limit) {
        this.limit = 0;
        this.input = input;
        buffer = new byte[8];
        byteBuffer = ByteBuffer.wrap(buffer);
        filled = 0;
        this.limit = limit;
    }

    public final void consume() {
        consumed += filled;
        filled = 0;
    }

    public final void readFully(int bytes) throws IOException {
        while (filled < bytes) {
            // read input buffer
            int read = input.read(buffer, filled, bytes - filled);
            // A negative result means the stream ended before the requested bytes arrived.
            if (read < 0) {
                throw new EOFException();
            }
            filled += read;
        }
    }

    @Override
    public final void close() throws IOException {
        input.close();
    }
}
