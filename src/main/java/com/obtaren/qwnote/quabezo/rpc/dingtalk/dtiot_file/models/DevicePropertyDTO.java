/*
 * Holds one device property as a key, a string value and a timestamp. decode maps indexes 1 to 3
 * onto those fields and ignores any other index.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class DevicePropertyDTO implements Decodable {
    @FieldIndex(1)
    public String propertyKey;
    @FieldIndex(2)
    public String propertyValue;
    @FieldIndex(3)
    public Long timestamp;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                this.propertyKey = (String)value;
                break;
            case 2:
                this.propertyValue = (String)value;
                break;
            case 3:
                // timestamp is a Long, so an Integer value makes this cast fail.
                this.timestamp = (Long)value;
                break;
            default:
                break;
        }
    }
}
