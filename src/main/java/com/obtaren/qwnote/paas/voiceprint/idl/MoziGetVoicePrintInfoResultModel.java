/*
 * Reply for a voice print info lookup with a code, a message and a numeric status; decode assigns
 * each field by index.
 */
package com.obtaren.qwnote.paas.voiceprint.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MoziGetVoicePrintInfoResultModel implements Decodable {

    /**
     * code
     */
    @FieldIndex(1)
    public String code;

    /**
     * message
     */
    @FieldIndex(2)
    public String message;

    /**
     * status
     */
    @FieldIndex(3)
    public Integer status;
    @Override
    public void decode(int fieldIndex, Object v) {
        switch (fieldIndex) {
            case 1:
                code = (String)v;
                break;
            case 2:
                message = (String)v;
                break;
            case 3:
                // The status is cast straight to Integer, so a Long value throws
                // ClassCastException.
                status = (Integer)v;
                break;
        }
    }
}
