/*
 * Decoded single sync data item: an object type, raw data bytes, a business type, a sync id, a
 * discontinuity flag and a stream id. decode maps indices 1 to 6 to these fields and ignores the
 * rest.
 */
package com.alibaba.wukong.idl.sync.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class SyncDataModel implements Decodable {
    @FieldIndex(1)
    public Integer objectType;

    @FieldIndex(2)
    public byte[] data;

    @FieldIndex(3)
    public Integer bizType;

    @FieldIndex(4)
    public String syncId;

    /**
     * 是否为非连续数据
     */
    @FieldIndex(5)
    public Boolean discontinuous;

    /**
     * 流推送ID
     */
    @FieldIndex(6)
    public String streamId;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                objectType = (Integer) value;
                break;
            case 2:
                data = (byte[]) value;
                break;
            case 3:
                bizType = (Integer) value;
                break;
            case 4:
                syncId = (String) value;
                break;
            case 5:
                // The field is a boxed Boolean and stays null when index 5 is never decoded.
                // Unboxing it then throws NullPointerException.
                discontinuous = (Boolean) value;
                break;
            case 6:
                streamId = (String) value;
                break;
            default:
                break;
        }
    }
}
