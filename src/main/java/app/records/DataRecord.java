/*
 * A log line of a Holmes chunk: time, module, then its message.
 */
package app.records;

import app.archive.BufferReader;

public final class DataRecord extends Record {
    public String message;

    @Override
    public void read(BufferReader reader) {
        readHeader(reader);
        message = reader.readString();
    }

    @Override
    public String toString() {
        return time + " [" + module + "] " + message + "\n";
    }
}
