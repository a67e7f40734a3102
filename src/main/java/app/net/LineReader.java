/*
 * Pulls one newline-terminated line at a time out of a ByteBuffer, consuming bytes from its
 * current position.
 */
package app.net;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Reads '\n'-terminated lines from a byte buffer.
 */
public final class LineReader {
    public final ByteBuffer buffer;

    /**
     * Scans by absolute index from position to limit for byte 10 without moving the position, so
     * when no newline remains it returns null and consumes nothing, leaving a partial line for a
     * later call.
     */
    public final String readLine() {
        int newlineIndex = -1;
        int index = this.buffer.position();
        while (true) {
            if (index >= buffer.limit()) {
                break;
            }
            if (this.buffer.get(index) == 10) {
                newlineIndex = index;
                break;
            }
            index++;
        }
        if (newlineIndex == -1) {
            return null;
        }
        // The length includes the newline: position 4 with the newline at 9 reads six bytes, and
        // trim then drops the newline and surrounding whitespace.
        byte[] line = new byte[(newlineIndex - this.buffer.position()) + 1];
        this.buffer.get(line);
        try {
            return new String(line, "UTF8").trim();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public LineReader(ByteBuffer buffer) {
        this.buffer = buffer;
    }
}
