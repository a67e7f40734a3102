/*
 * One record of a Holmes log chunk: its time, its module, and its text line when converted. Each
 * record reads its own body from the inflated chunk; the time is a little-endian long (low
 * word first).
 */
package app.records;

import app.archive.BufferReader;

public abstract class Record {
    public long time;
    public String module;

    public abstract void read(BufferReader reader);

    protected final void readHeader(BufferReader reader) {
        long low = reader.readInt() & 0xffffffffL;
        long high = reader.readInt();
        time = (high << 32) | low;
        module = reader.readString();
    }
}
