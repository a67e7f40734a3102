/*
 * Identifies a paragraph by a numeric id together with its start time.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class ParagraphID implements Decodable {
    @FieldIndex(1)
    public Long paragraphId;
    @FieldIndex(2)
    public Long startTime;

    /**
     * Both values must arrive as Long; an Integer for either id throws ClassCastException.
     */
    @Override
    public void decode(int _fieldId, Object _value) {
        switch (_fieldId) {
            case 1:
                paragraphId = (Long)_value;
                break;
            case 2:
                startTime = (Long)_value;
                break;
        }
    }
}
