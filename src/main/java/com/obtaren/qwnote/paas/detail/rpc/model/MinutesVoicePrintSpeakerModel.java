/*
 * Describes the participant matched by voiceprint recognition: a flag for whether a match
 * happened, plus the matched user's id, nick and avatar. MinutesSpeakerModel holds one of these.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

// 声纹识别参会人
public class MinutesVoicePrintSpeakerModel implements Decodable {
    @FieldIndex(1)
    public Boolean identifiedByVoicePrint;	//声纹有无识别
    @FieldIndex(2)
    public String uid;
    @FieldIndex(3)
    public String nick;
    @FieldIndex(4)
    public String avatar;


    /**
     * Ids 1 to 4 map in order. identifiedByVoicePrint stays null, not false, when id 1 is absent.
     */
    @Override
    public void decode(int _fieldId, Object _value) {
        switch (_fieldId) {
            case 1:
                identifiedByVoicePrint = (Boolean) _value;
                break;
            case 2:
                uid = (String) _value;
                break;
            case 3:
                nick = (String) _value;
                break;
            case 4:
                avatar = (String) _value;
                break;
            default:
                break;
        }
    }
}
