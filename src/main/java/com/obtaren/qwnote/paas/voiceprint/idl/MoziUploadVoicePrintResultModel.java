/*
 * Reply to a voice print upload: the new voice print id plus two integer limits, interval and
 * maxCount, each set by decode from its index.
 */
package com.obtaren.qwnote.paas.voiceprint.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MoziUploadVoicePrintResultModel implements Decodable {

    /**
     * voicePrintId
     */
    @FieldIndex(1)
    public String voicePrintId;

    /**
     * interval
     */
    @FieldIndex(2)
    public Integer interval;

    /**
     * maxCount
     */
    @FieldIndex(3)
    public Integer maxCount;
    @Override
    public void decode(int fieldIndex, Object v) {
        switch (fieldIndex) {
            case 1:
                voicePrintId = (String)v;
                break;
            case 2:
                // Both limits stay null when absent, so unboxing them without a check throws
                // NullPointerException.
                interval = (Integer)v;
                break;
            case 3:
                maxCount = (Integer)v;
                break;
        }
    }
}
