/*
 * Holds one agent mission event as sixteen nullable public fields that a decoder fills one at a
 * time through decode, keyed by the same numbers given in each FieldIndex annotation. Each call
 * sets at most one field, so fields never received stay null, and the object is complete only
 * after the decoder has fed every index it has.
 */
package com.obtaren.qwnote.quabezo.melvador.idl;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * Agent 任务事件实体类
 */
public final class AgentMissionEventDTO implements Decodable {
    @FieldIndex(1)
    public String subType;  // 事件类型
    @FieldIndex(2)
    public String missionId;  // 任务ID
    @FieldIndex(3)
    public Long userId;
    /**
     * type and status are Long here, while MissionInfoModel declares type as an Integer, so a
     * value for index 4 must be a Long to be accepted.
     */
    @FieldIndex(4)
    public Long type;
    @FieldIndex(5)
    public String scene;
    @FieldIndex(6)
    public Long status;
    @FieldIndex(7)
    public String failedReason;
    @FieldIndex(8)
    public String output;  // agent 输出
    @FieldIndex(9)
    public String content;
    @FieldIndex(10)
    public String input;  // agent 输入
    @FieldIndex(11)
    public String extension;
    @FieldIndex(12)
    public Long createTime;
    @FieldIndex(13)
    public Long durationMs;  // 音频时长（毫秒）
    @FieldIndex(14)
    public String audioUrl;  // 音频 URL
    @FieldIndex(15)
    public Integer audioType;  // 音频类型
    @FieldIndex(16)
    public String dataExtension;  // 数据扩展信息

    @Override
    public void decode(int index, Object value) {
        // Each case must match its field's FieldIndex number and Java type: a value of another
        // type throws ClassCastException, a null value clears the field, and an index outside 1 to
        // 16 is ignored.
        switch (index) {
            case 1: subType = (String) value; break;
            case 2: missionId = (String) value; break;
            case 3: userId = (Long) value; break;
            case 4: type = (Long) value; break;
            case 5: scene = (String) value; break;
            case 6: status = (Long) value; break;
            case 7: failedReason = (String) value; break;
            case 8: output = (String) value; break;
            case 9: content = (String) value; break;
            case 10: input = (String) value; break;
            case 11: extension = (String) value; break;
            case 12: createTime = (Long) value; break;
            case 13: durationMs = (Long) value; break;
            case 14: audioUrl = (String) value; break;
            case 15: audioType = (Integer) value; break;
            case 16: dataExtension = (String) value; break;
        }
    }
}
