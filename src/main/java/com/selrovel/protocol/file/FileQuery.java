/*
 * Declares six query fields by @FieldIndex. decode type-checks each value by its index: Strings at
 * 1, 2, 3, 9 and 11, Integers at 5 and 7, a byte array at 6 and a string map at 10.
 */
package com.selrovel.protocol.file;

import java.util.Map;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class FileQuery implements Decodable {

    @FieldIndex(1)
    public String userId;
    @FieldIndex(2)
    public String from;
    @FieldIndex(3)
    public String to;
    @FieldIndex(7)
    public Integer size;
    @FieldIndex(9)
    public String key;
    @FieldIndex(11)
    public String namespace;


    @Override
    public void decode(int index, Object value) {
        // values are only cast, no field is set
        switch (index) {
            case 1:
           	case 2:
            case 3:
            case 9:
            case 11:
                String string = (String) value;
                break;
            case 5:
            case 7:
                Integer aInt = (Integer) value;
                break;
            case 6:
                byte[] bytes = (byte[]) value;
                break;
            // Index 10 runs on into the empty default, which ends the switch; any index not listed
            // is ignored.
            case 10:
                Map<String, String> ext = (Map<String, String>) value;
            default:
        }
    }
}
