/*
 * Event record filled by a field-number decoder, where each @FieldIndex number matches a decode
 * case that casts the raw value into that field.
 */
package com.obtaren.qwnote.paas.detail.idl;

import java.util.Map;

import app.codec.Decodable;
import app.codec.FieldIndex;

public class MinutesNotifyClientEvent implements Decodable {
    @FieldIndex(1)
    public String nameSpace;

    @FieldIndex(2)
    public String eventName;

    @FieldIndex(3)
    public Long taskId;

    @FieldIndex(4)
    public Long creator;

    @FieldIndex(5)
    public String uuid;

    @FieldIndex(6)
    public Integer bizType;

    @FieldIndex(7)
    public String data;

    @FieldIndex(8)
    public Map<String, String> extend;

    /**
     * Numbers outside 1 to 8 are ignored and leave fields null. A value of the wrong type throws
     * ClassCastException; e.g. an Integer for field 3 fails the Long cast.
     */
    @Override
    public void decode(int fieldNumber, Object value) {
        switch(fieldNumber) {
            case 1:
                nameSpace = (String) value;
                break;
            case 2:
                eventName = (String) value;
                break;
            case 3:
                taskId = (Long) value;
                break;
            case 4:
                creator = (Long) value;
                break;
            case 5:
                uuid = (String) value;
                break;
            case 6:
                bizType = (Integer) value;
                break;
            case 7:
                data = (String) value;
                break;
            case 8:
                // The raw Map cast is unchecked, so the String types of keys and values are not
                // verified here; a mismatch shows only when an entry is read.
                extend = (Map) value;
                break;
        }
    }
}
