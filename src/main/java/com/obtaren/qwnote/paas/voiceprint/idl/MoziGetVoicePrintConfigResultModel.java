/*
 * Voice print settings returned for an organization: permission and enable flags, a text, whether
 * a record exists, a privacy policy link and a hitGray flag. decode sets each field from its
 * index, and any field the reply omits stays null. Callers must therefore null-check the Boolean
 * fields before unboxing them.
 */
package com.obtaren.qwnote.paas.voiceprint.idl;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MoziGetVoicePrintConfigResultModel implements Decodable {

    /**
     * allowConfigVoicePrint
     */
    @FieldIndex(1)
    public Boolean allowConfigVoicePrint;

    /**
     * enableVoicePrint
     */
    @FieldIndex(2)
    public Boolean enableVoicePrint;

    /**
     * text
     */
    @FieldIndex(3)
    public String text;

    /**
     * hasVoicePrintRecord
     */
    @FieldIndex(4)
    public Boolean hasVoicePrintRecord;

    /**
     * privacyPolicyUrl
     */
    @FieldIndex(6)
    public String privacyPolicyUrl;
    /**
     * hitGray
     */
    @FieldIndex(7)
    public Boolean hitGray;
    @Override
    public void decode(int fieldIndex, Object v) {
        switch (fieldIndex) {
            case 1:
                allowConfigVoicePrint = (Boolean)v;
                break;
            case 2:
                enableVoicePrint = (Boolean)v;
                break;
            case 3:
                text = (String)v;
                break;
            case 4:
                hasVoicePrintRecord = (Boolean)v;
                break;
            // No field uses index 5, so the numbering jumps from 4 to 6, and a value sent at 5
            // matches no case and is dropped.
            case 6:
                privacyPolicyUrl = (String)v;
                break;
            case 7:
                hitGray = (Boolean)v;
                break;
        }
    }
}
