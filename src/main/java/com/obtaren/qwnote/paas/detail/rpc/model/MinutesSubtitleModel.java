/*
 * Holds one subtitle line with the time span it covers.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * 字幕model
 */
public final class MinutesSubtitleModel implements Decodable {
    @FieldIndex(1)
    public String subtitle;
    @FieldIndex(2)
    public Long startTime;	// 开始时间
    @FieldIndex(3)
    public Long endTime;	// 结束时间

    /**
     * Ids 1 to 3 set the text, start and end. Other ids are ignored, and a missing time stays
     * null.
     */
    @Override
    public void decode(int _fieldId, Object _value) {
        switch (_fieldId) {
            case 1:
                subtitle = (String)_value;
                break;
            case 2:
                startTime = (Long)_value;
                break;
            case 3:
                endTime = (Long)_value;
                break;
        }
    }
}
