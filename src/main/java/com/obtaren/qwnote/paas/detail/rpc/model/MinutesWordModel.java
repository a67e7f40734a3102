/*
 * Holds one recognised word with its time span and id. MinutesSentenceModel keeps lists of these.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * 词model
 */
public final class MinutesWordModel implements Decodable {
    @FieldIndex(1)
    public String word;
    @FieldIndex(2)
    public Long startTime;
    @FieldIndex(3)
    public Long endTime;
    @FieldIndex(4)
    public String wordId;

    /**
     * Maps ids 1 to 4 to word, startTime, endTime and wordId. Other ids are ignored, and a value
     * of the wrong type throws ClassCastException.
     */
    @Override
    public void decode(int _fieldId, Object _value) {
        switch (_fieldId) {
            case 1:
                word = (String)_value;
                break;
            case 2:
                startTime = (Long)_value;
                break;
            case 3:
                endTime = (Long)_value;
                break;
            case 4:
                wordId = (String)_value;
                break;
        }
    }
}
