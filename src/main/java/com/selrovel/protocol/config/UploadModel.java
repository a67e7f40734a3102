/*
 * Holds one string decoded at index 1; decode ignores every other index and throws
 * ClassCastException on a non-String value.
 */
package com.selrovel.protocol.config;

import app.codec.Decodable;
import app.codec.FieldIndex;

public class UploadModel implements Decodable {


    @FieldIndex(1)
    public String conversationId;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                conversationId = (String) value;
                break;
        }
    }
}
