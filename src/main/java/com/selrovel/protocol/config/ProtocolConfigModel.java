/*
 * Holds three integer settings decoded by index: decode casts each value to Integer and stores it
 * in the field whose @FieldIndex matches, ignoring all other indexes.
 */
package com.selrovel.protocol.config;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class ProtocolConfigModel implements Decodable {

    @FieldIndex(1)
    public Integer version;

    @FieldIndex(2)
    public Integer masterRate;

    @FieldIndex(3)
    public Integer slaverRate;


    @Override
    public void decode(int index, Object value) {
        // A null value clears the field, since casting null succeeds.
        switch (index) {
            case 1:
                version = (Integer) value;
                break;
            case 2:
                masterRate = (Integer) value;
                break;
            case 3:
                slaverRate = (Integer) value;
                break;
        }
    }


}
