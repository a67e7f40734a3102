/*
 * Holds media id extension fields that a codec fills one at a time through decode. Each FieldIndex
 * value on a field matches one case in the switch, so adding a field needs both the annotation and
 * a case.
 */
package com.selrovel.protocol.media;

import app.codec.FieldIndex;
import app.codec.Decodable;

public class MediaIdExtDO implements Decodable {
    @FieldIndex(1)
    public Integer idc;
    @FieldIndex(2)
    public String type;
    @FieldIndex(3)
    public Integer authType;
    @FieldIndex(4)
    public Integer width;
    @FieldIndex(5)
    public Integer height;
    @FieldIndex(6)
    public byte[] randFactor;
    @FieldIndex(7)
    public Long openId;
    @FieldIndex(8)
    public Long expiredAt;
    @FieldIndex(9)
    public String bizType;
    @FieldIndex(10)
    public Long options;
    @FieldIndex(11)
    public Long size;

    /**
     * The value is cast to the field's declared type, so a value of any other type throws
     * ClassCastException. An index outside 1 to 11 matches no case and is dropped without an
     * error. A null value sets the field to null.
     */
    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1: {
                idc = (Integer) value;
                break;
            }
            case 2: {
                type = (String) value;
                break;
            }
            case 3: {
                authType = (Integer) value;
                break;
            }
            case 4: {
                width = (Integer) value;
                break;
            }
            case 5: {
                height = (Integer) value;
                break;
            }
            case 6: {
                randFactor = (byte[]) value;
                break;
            }
            case 7: {
                openId = (Long) value;
                break;
            }
            case 8: {
                expiredAt = (Long) value;
                break;
            }
            case 9: {
                bizType = (String) value;
                break;
            }
            case 10: {
                options = (Long)value;
                break;
            }
            case 11: {
                size = (Long) value;
                break;
            }
        }
    }
}
