/*
 * Pulls bytes from an InputStream into a fixed 8-byte array: fill blocks until the requested
 * count is held, and endRead adds that count to a running total before emptying the buffer, so
 * calls alternate fill then endRead.
 */
package net.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class BufferedStreamReader implements DataSource {

    public final InputStream stream;

    public final byte[] array;

    public final ByteBuffer buffer;

    public int filled;

    public int position = 0;

    public int limit;

    public BufferedStreamReader(InputStream input, int limit) {
        this.limit = 0;
        this.stream = input;
        array = new byte[8];
        buffer = ByteBuffer.wrap(array);
        filled = 0;
        this.limit = limit;
    }

    public final void endRead() {
        position += filled;
        filled = 0;
    }

    public final void fill(int bytes) throws IOException {
        while (filled < bytes) {
            // read input buffer
            int read = stream.read(array, filled, bytes - filled);
            // A negative result means the stream ended before the requested bytes arrived.
            if (read < 0) {
                throw new EOFException();
            }
            filled += read;
        }
    }

    @Override
    public final void close() throws IOException {
        stream.close();
    }
}
