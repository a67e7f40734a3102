/*
 * Request model carrying the organization id for the voice print config query.
 */
package com.obtaren.qwnote.paas.voiceprint.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MoziGetVoicePrintConfigRequestModel implements Decodable {

    /**
     * orgId
     */
    @FieldIndex(1)
    public Long orgId;
    @Override
    public void decode(int fieldIndex, Object v) {
        switch (fieldIndex) {
            case 1:
                // The cast is to Long, so an Integer value throws ClassCastException.
                orgId = (Long)v;
                break;
        }
    }
}
