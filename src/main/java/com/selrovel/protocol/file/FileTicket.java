/*
 * Holds a ticket id, signature and version decoded by index; the casts require String, String and
 * Integer, and other indexes are ignored.
 */
package com.selrovel.protocol.file;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class FileTicket implements Decodable {
    @FieldIndex(1)
    public String ticketId;
    @FieldIndex(2)
    public String signature;
    @FieldIndex(3)
    public Integer version;

    @Override
    public void decode(int index, Object value) {
        // Decoding the same index twice keeps the last value.
        switch (index) {
            case 1:
                ticketId = (String) value;
                break;
            case 2:
                signature = (String) value;
                break;
            case 3:
                version = (Integer) value;
                break;
        }
    }
}
