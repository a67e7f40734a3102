/*
 * Decodable trace model that a codec fills one field at a time: each decode call carries a numeric
 * field index and a value, and the matching public field is set by casting the value to that
 * field's type. The FieldIndex annotations record the same index-to-field mapping that the switch
 * carries out.
 */
package com.alibaba.wukong.idl.trace.models;

import java.util.Map;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class PushTraceModel implements Decodable {
    @FieldIndex(4)
    public String bizType;
    @FieldIndex(10)
    public Map<String, String> callbackParams;
    @FieldIndex(7)
    public String cmd;
    @FieldIndex(1)
    public String day;
    @FieldIndex(6)
    public Long endTime;
    @FieldIndex(9)
    public Long expireTime;
    @FieldIndex(2)
    public Integer level;
    @FieldIndex(8)
    public String parameter;
    @FieldIndex(5)
    public Long startTime;
    @FieldIndex(3)
    public Integer type;
    
    @Override
    public void decode(int fieldIndex, Object value) {
        // Unknown indices fall to default and are ignored, so fields this model does not know are
        // tolerated; a value of the wrong runtime type for a known index throws
        // ClassCastException.
        switch (fieldIndex) {
            case 1:
                this.day = (String) value;
                return;
            case 2:
                this.level = (Integer) value;
                return;
            case 3:
                this.type = (Integer) value;
                return;
            case 4:
                this.bizType = (String) value;
                return;
            case 5:
                this.startTime = (Long) value ;
                return;
            case 6:
                this.endTime = (Long) value ;
                return;
            case 7:
                this.cmd = (String) value;
                return;
            case 8:
                this.parameter = (String) value;
                return;
            case 9:
                this.expireTime = (Long) value;
                return;
            case 10:
                // The cast to a generic Map is unchecked, so entries are not verified as strings
                // until they are read.
                this.callbackParams = (Map<String, String>) value;
                return;
            default:
                return;
        }
    }
}
