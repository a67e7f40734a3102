/*
 * Decoded batch of sync data delivered by SyncService.getDiff and carried in SyncPushModel. It
 * holds a sequence range, a timestamp, the highest position values, a more-data flag, the data
 * items and a minimum creation time.
 */
package com.alibaba.wukong.idl.sync.models;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class SyncPushPackageModel implements Decodable {

    @FieldIndex(1)
    public Long startSeq;

    @FieldIndex(2)
    public Long endSeq;

    @FieldIndex(3)
    public Long timestamp;

    @FieldIndex(4)
    public Long maxPts;

    /**
     * hasMore is a boxed Boolean that stays null when index 5 is absent. Unboxing it then throws
     * NullPointerException.
     */
    @FieldIndex(5)
    public Boolean hasMore;

    @FieldIndex(6)
    public List<SyncDataModel> data;

    @FieldIndex(7)
    public Long maxHighPts;

    @FieldIndex(8)
    public Long minCreateTime;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                startSeq = (Long) value;
                break;
            case 2:
                endSeq = (Long) value;
                break;
            case 3:
                timestamp = (Long) value;
                break;
            case 4:
                maxPts = (Long) value;
                break;
            case 5:
                hasMore = (Boolean) value;
                break;
            case 6:
                // This is an unchecked cast, so elements are only checked when read as
                // SyncDataModel.
                data = (List<SyncDataModel>) value;
                break;
            case 7:
                maxHighPts = (Long) value;
                break;
            case 8:
                minCreateTime = (Long) value;
                break;
            default:
                break;
        }
    }
}
