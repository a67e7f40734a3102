/*
 * Decoded per-unit sync state with two position values. It is the value type of
 * SyncInfoModel.otherUnitSyncInfo, and that map prints each entry through this toString. decode
 * ignores indices other than 1 and 2.
 */
package com.alibaba.wukong.idl.sync.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class UnitSyncInfoModel implements Decodable {
    @FieldIndex(1)
    public Long pts;

    @FieldIndex(2)
    public Long highPts;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                pts = (Long) value;
                break;
            case 2:
                highPts = (Long) value;
                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        return "UnitSyncInfoModel{" + "pts=" + pts + ", highPts=" + highPts + '}';
    }
}
