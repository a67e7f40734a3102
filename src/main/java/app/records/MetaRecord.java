/*
 * A metadata entry of a Holmes chunk: time, module, then a key and its value.
 */
package app.records;

import app.archive.BufferReader;

public final class MetaRecord extends Record {
    public String key;
    public String value;

    @Override
    public void read(BufferReader reader) {
        readHeader(reader);
        key = reader.readString();
        value = reader.readString();
    }

    @Override
    public String toString() {
        return time + " [" + module + "] " + key + "=" + value + "\n";
    }
}
