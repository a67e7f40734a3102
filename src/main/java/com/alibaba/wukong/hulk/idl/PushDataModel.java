/*
 * Carries one pushed item, decoded field by field: the codec passes each annotated index with its
 * value, and decode casts it into the matching field.
 */
package com.alibaba.wukong.hulk.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * 通道下发数据模型
 */
public final class PushDataModel implements Decodable {
    @FieldIndex(1)
    public Integer  bizType;
    @FieldIndex(2)
    public Integer  objectType;
    @FieldIndex(3)
    public byte[]   data;
    @FieldIndex(4)
    public String   topic;
    @FieldIndex(5)
    public String   dt;

    @Override
    public void decode(int index, Object val) {
        switch (index) {
        case 1:
            bizType = (Integer)val;
            break;
        case 2:
            objectType = (Integer)val;
            break;
        case 3:
            data = (byte[])val;
            break;
        case 4:
            topic = (String)val;
            break;
        case 5:
            dt = (String)val;
            break;
        // Indices with no field here are skipped and leave every field at its previous value. A
        // value of the wrong type fails the cast with ClassCastException.
        default:
            break;
        }
    }
}
