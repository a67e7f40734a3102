/*
 * Decoded per-stream sync state holding one begin value. It is the value type of
 * SyncInfoModel.streamSyncInfo, and that map prints each entry through this toString.
 */
package com.alibaba.wukong.idl.sync.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class StreamSyncInfoModel implements Decodable {
    @FieldIndex(1)
    public Long beginPts;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                beginPts = (Long) value;
                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        return "StreamSyncInfoModel{" + "beginPts=" + beginPts + '}';
    }
}
