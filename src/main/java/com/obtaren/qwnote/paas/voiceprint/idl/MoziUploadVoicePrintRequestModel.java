/*
 * Upload request for a voice print sample: request id, media id, audio duration, audio media type
 * and platform string. decode fills these from indexes 1 to 5, each by a direct cast to the
 * declared type.
 */
package com.obtaren.qwnote.paas.voiceprint.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MoziUploadVoicePrintRequestModel implements Decodable {

    /**
     * requestId
     */
    @FieldIndex(1)
    public String requestId;

    /**
     * mediaId
     */
    @FieldIndex(2)
    public String mediaId;

    /**
     * audioDuration
     */
    @FieldIndex(3)
    public Long audioDuration;

    /**
     * audioMediaType
     */
    @FieldIndex(4)
    public Integer audioMediaType;

    /**
     * platform
     */
    @FieldIndex(5)
    public String platform;
    @Override
    public void decode(int fieldIndex, Object v) {
        switch (fieldIndex) {
            case 1:
                requestId = (String)v;
                break;
            case 2:
                mediaId = (String)v;
                break;
            case 3:
                // The duration must arrive as a Long; an Integer here throws ClassCastException.
                audioDuration = (Long)v;
                break;
            case 4:
                // The media type must arrive as an Integer; a Long here throws ClassCastException.
                audioMediaType = (Integer)v;
                break;
            case 5:
                platform = (String)v;
                break;
        }
    }
}
