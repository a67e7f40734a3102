/*
 * Request model pairing a request id with the voice print id to look up; decode maps index 1 and 2
 * to these two strings.
 */
package com.obtaren.qwnote.paas.voiceprint.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MoziGetVoicePrintInfoRequestModel implements Decodable {

    /**
     * requestId
     */
    @FieldIndex(1)
    public String requestId;

    /**
     * voicePrintId
     */
    @FieldIndex(2)
    public String voicePrintId;
    @Override
    public void decode(int fieldIndex, Object v) {
        switch (fieldIndex) {
            case 1:
                // Unknown indexes fall through the switch without any error.
                requestId = (String)v;
                break;
            case 2:
                voicePrintId = (String)v;
                break;
        }
    }
}
