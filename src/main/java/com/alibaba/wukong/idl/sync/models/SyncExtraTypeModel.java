package com.alibaba.wukong.idl.sync.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class SyncExtraTypeModel implements Decodable {

    @FieldIndex(1)
    public Integer type;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                type = (Integer) value;
                break;
            default:
                break;
        }
    }
}
