/*
 * Declares ten @FieldIndex fields describing a stored file entry. decode groups indexes by the
 * type it expects and casts each value, so a mismatched type throws ClassCastException.
 */
package com.selrovel.protocol.file;

import java.util.Map;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class FileRecord implements Decodable {

    @FieldIndex(1)
    public String name;
    @FieldIndex(2)
    public String digest;
    @FieldIndex(5)
    public Integer size;
    @FieldIndex(6)
    public Integer duration;
    @FieldIndex(7)
    public Long timestamp;
    @FieldIndex(9)
    public Integer type;
    @FieldIndex(10)
    public Integer retry;
    @FieldIndex(11)
    public Integer priority;
    @FieldIndex(13)
    public String from;
    @FieldIndex(15)
    public String namespace;


    @Override
    public void decode(int index, Object value) {
        // values are only cast, no field is set
        switch (index) {
            // Strings are expected at 1, 2, 13 and 15, a byte array at 3, Integers at 5, 6, 9, 10
            // and 11, a Long at 7, a Boolean at 8 and a string map at 14. Indexes 4 and 12, and
            // any others not listed, are ignored.
            case 1:
            case 2:
            case 13:
            case 15:
                String string = (String) value;
                break;
            case 3:
                byte[] thumb = (byte[]) value;
                break;
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
                Integer aInt = (Integer) value;
                break;
            case 7:
                Long timestamp = (Long) value;
                break;
            case 8:
                Boolean offline = (Boolean) value;
                break;
            case 14:
                Map<String, String> ext = (Map<String, String>) value;
            default:
        }
    }
}
