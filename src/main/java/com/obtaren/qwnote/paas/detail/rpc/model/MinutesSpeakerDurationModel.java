/*
 * Holds one speaking interval as a from and to pair. MinutesSpeakerModel keeps a list of these in
 * durationList.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * 发言时间model
 */
public final class MinutesSpeakerDurationModel implements Decodable {
    @FieldIndex(1)
    public Long from;	// 发言起始时间
    @FieldIndex(2)
    public Long to;	// 发言结束时间

    /**
     * Either bound stays null if its id is missing.
     */
    @Override
    public void decode(int _fieldId, Object _value) {
        switch (_fieldId) {
            case 1:
                from = (Long)_value;
                break;
            case 2:
                to = (Long)_value;
                break;
        }
    }
}
