/*
 * Holds a growable in-memory byte stream for collecting outgoing bytes.
 */
package app.net;

import java.io.ByteArrayOutputStream;

public final class OutputBuffer {
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public OutputBuffer() {
    }
}
