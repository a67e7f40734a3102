/*
 * Request model for authorizing a voice print; decode fills its one request id field from index 1.
 */
package com.obtaren.qwnote.paas.voiceprint.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MoziAuthorizeVoicePrintRequestModel implements Decodable {

    /**
     * requestId
     */
    @FieldIndex(1)
    public String reqeustId;
    @Override
    public void decode(int fieldIndex, Object v) {
        switch (fieldIndex) {
            case 1:
                // The field keeps its spelling because callers assign it by this name.
                reqeustId = (String)v;
                break;
        }
    }
}
