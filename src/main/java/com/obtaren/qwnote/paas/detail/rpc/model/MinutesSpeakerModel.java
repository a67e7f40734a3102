/*
 * Describes one meeting participant as a speaker: identity, nickname and avatar, the intervals
 * they spoke in, an optional sub-speaker, voiceprint identification and display details. It nests
 * MinutesSpeakerDurationModel, MinutesVoicePrintSpeakerModel and MinutesSpeakerDisplayModel, and
 * each of these must already be its own object when it is assigned here.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * 参会人model
 */
public final class MinutesSpeakerModel implements Decodable {
    @FieldIndex(1)
    public String uid;
    @FieldIndex(2)
    public String nickName;
    @FieldIndex(3)
    public String avatarUrl;
    @FieldIndex(4)
    public List<MinutesSpeakerDurationModel> durationList;
    @FieldIndex(5)
    public String speakerId;	// 发言人id
    @FieldIndex(6)
    public String subSpeakerId;	// 子发言人id
    /**
     * subSpeakerUid is a Long while uid is a String, so comparing the two needs a conversion.
     */
    @FieldIndex(7)
    public Long subSpeakerUid;	// 子发言人uid
    @FieldIndex(8)
    public String subSpeakerNickname;	// 子发言人nickname
    @FieldIndex(9)
    public MinutesVoicePrintSpeakerModel voicePrintSpeakerModel;	// 声纹识别参会人
    @FieldIndex(10)
    public Integer firstFrameAngle;	// 首帧角度
    @FieldIndex(11)
    public MinutesSpeakerDisplayModel speakerDisplayModel;

    /**
     * Cases 9 and 11 cast straight to the nested model types, so the value passed must already be
     * an instance of that class; any other form throws ClassCastException.
     */
    @Override
    public void decode(int _fieldId, Object _value) {
        switch (_fieldId) {
            case 1:
                uid = (String)_value;
                break;
            case 2:
                nickName = (String)_value;
                break;
            case 3:
                avatarUrl = (String)_value;
                break;
            case 4:
                durationList = (List<MinutesSpeakerDurationModel>)_value;
                break;
            case 5:
                speakerId = (String)_value;
                break;
            case 6:
                subSpeakerId = (String)_value;
                break;
            case 7:
                subSpeakerUid = (Long)_value;
                break;
            case 8:
                subSpeakerNickname = (String)_value;
                break;
            case 9:
                voicePrintSpeakerModel = (MinutesVoicePrintSpeakerModel)_value;
                break;
            case 10:
                firstFrameAngle = (Integer)_value;
                break;
            case 11:
                speakerDisplayModel = (MinutesSpeakerDisplayModel)_value;
                break;
        }
    }
}
