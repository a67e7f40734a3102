/*
 * Declares four @FieldIndex fields. decode checks the type of each incoming value by cast, so a
 * wrong type at indexes 1 to 4 throws ClassCastException, while other indexes are ignored.
 */
package com.selrovel.protocol.file;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class FileChunk implements Decodable {

    @FieldIndex(1)
    public String name;
    @FieldIndex(2)
    public String checksum;
    @FieldIndex(3)
    public Integer index;
    @FieldIndex(4)
    public byte[] content;

    @Override
    public void decode(int index, Object value) {
        // values are only cast, no field is set
        switch (index) {
            // Indexes 1 and 2 share the String check.
            case 1:
            case 2:
                String string = (String) value;
                break;
            case 3:
                Integer aInt = (Integer) value;
                break;
            case 4:
                byte[] content = (byte[]) value;
                break;
        }
    }
}
