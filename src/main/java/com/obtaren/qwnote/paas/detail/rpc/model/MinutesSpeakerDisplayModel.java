/*
 * Holds how a speaker is shown: nickname, avatar image or its nick and colour, meeting-room name
 * and whether the avatar is round. The class can be decoded from the RPC payload and can also go
 * through Java serialization.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.io.Serializable;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * 头像信息
 */
public final class MinutesSpeakerDisplayModel implements Decodable, Serializable {
    @FieldIndex(1)
    public String nickName;
    @FieldIndex(2)
    public String avatarUrl;	// 头像URL
    @FieldIndex(3)
    public String roomName;	// 会议室名称
    @FieldIndex(4)
    public Boolean isAvatarCircle;	// 是否是圆形头像
    @FieldIndex(5)
    public String uniqueId;	// 唯一标识
    @FieldIndex(10)
    public String avatarNick;
    @FieldIndex(12)
    public String avatarColor;

    /**
     * Leaves every field null; values are then set through decode or by direct assignment to the
     * public fields.
     */
    public MinutesSpeakerDisplayModel() {
    }

    /**
     * Prints every field. String fields are wrapped in single quotes even when null, so an unset
     * nickname appears as nickName='null', while isAvatarCircle is printed bare.
     */
    @Override
    public String toString() {
        return "MinutesSpeakerDisplayModel{nickName='" + nickName + '\'' + ", avatarUrl='" + avatarUrl + '\'' + ", roomName='" + roomName + '\'' + ", isAvatarCircle=" + isAvatarCircle + ", uniqueId='" + uniqueId + '\'' + ", avatarNick='" + avatarNick + '\'' + ", avatarColor='" + avatarColor + '\''   + '}';
    }

    /**
     * Ids 1 to 5, 10 and 12 are read; the gaps, 6 to 9 and 11, are ignored.
     */
    @Override
    public void decode(int _fieldId, Object _value) {
        switch (_fieldId) {
            case 1:
                nickName = (String)_value;
                break;
            case 2:
                avatarUrl = (String)_value;
                break;
            case 3:
                roomName = (String)_value;
                break;
            case 4:
                isAvatarCircle = (Boolean)_value;
                break;
            case 5:
                uniqueId = (String)_value;
                break;
            case 10:
                avatarNick = (String)_value;
                break;
            case 12:
                avatarColor = (String)_value;
                break;
        }
    }
}
