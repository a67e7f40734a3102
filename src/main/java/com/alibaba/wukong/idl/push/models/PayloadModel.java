/*
 * Decoded push payload with a type, raw content bytes and a message id. decode assigns each value
 * by field index and ignores indices it does not know.
 */
package com.alibaba.wukong.idl.push.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class PayloadModel implements Decodable {
    @FieldIndex(1)
    public Integer type;

    @FieldIndex(2)
    public byte[] content;

    @FieldIndex(3)
    public String pushMessageId;

    @Override
    public void decode(int fieldIndex, Object value) {
        switch (fieldIndex) {
            case 1:
                // A value of the wrong runtime type throws ClassCastException here.
                type = (Integer) value;
                break;
            case 2:
                content = (byte[]) value;
                break;
            case 3:
                pushMessageId = (String) value;
                break;
            default:
                break;
        }
    }
}
