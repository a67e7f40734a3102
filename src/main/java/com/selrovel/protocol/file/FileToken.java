/*
 * Holds an access key, a secret and an expiry, decoded at indexes 2 to 4.
 */
package com.selrovel.protocol.file;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class FileToken implements Decodable {

    @FieldIndex(2)
    public String accessKey;
    @FieldIndex(3)
    public String secret;
    @FieldIndex(4)
    public Integer expiresIn;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            // Index 1 has no field: its value must be a String to pass the cast, and is then
            // dropped.
            case 1:
                String string = (String) value;
                break;
            case 2:
                accessKey = (String) value;
                break;
            case 3:
                secret = (String) value;
                break;
            case 4:
                expiresIn = (Integer) value;
                break;
        }
    }
}
