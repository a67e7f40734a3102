/*
 * Decoded notice holding an integer type and a raw byte payload. decode sends field index 1 to
 * type and 2 to content, and ignores any other index.
 */
package com.alibaba.wukong.idl.push.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class NoticeModel implements Decodable {

    @FieldIndex(1)
    public Integer type;

    @FieldIndex(2)
    public byte[] content;

    @Override
    public void decode(int fieldIndex, Object value) {
        switch (fieldIndex) {
            case 1:
                type = (Integer) value;
                break;
            case 2:
                content = (byte[]) value;
                break;
            default:
                break;
        }
    }
}
