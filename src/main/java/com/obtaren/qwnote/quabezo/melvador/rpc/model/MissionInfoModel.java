/*
 * Describes one mission as sixteen nullable public fields, used by the detail, list and update
 * responses, each field set by decode when the decoder supplies its FieldIndex number. Since
 * decode sets only one field per call, a partially received mission keeps null in every field not
 * delivered, and any index above 16 is silently ignored.
 */
package com.obtaren.qwnote.quabezo.melvador.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 任务信息结构
 */
public final class MissionInfoModel implements Decodable {
    @FieldIndex(1)
    public String missionId;  // 任务ID

    /**
     * type is an Integer here, while AgentMissionEventDTO declares its type as a Long, so the
     * decoder must supply an Integer for index 2.
     */
    @FieldIndex(2)
    public Integer type;  // 任务类型

    @FieldIndex(3)
    public String scene;  // 场景标识

    @FieldIndex(4)
    public String input;  // 任务输入内容

    @FieldIndex(5)
    public Long createTime;  // 创建时间戳

    @FieldIndex(6)
    public String output;  // 任务输出内容

    /**
     * status is a Long, and a value of another boxed type at index 7 throws ClassCastException.
     */
    @FieldIndex(7)
    public Long status;  // 任务状态

    @FieldIndex(8)
    public String content;  // 任务相关的文本内容

    @FieldIndex(9)
    public Long durationMs;  // 语音时长（毫秒）

    @FieldIndex(10)
    public String audioUrl;  // 语音文件URL地址

    @FieldIndex(11)
    public Integer audioType;  // 语音类型

    @FieldIndex(12)
    public String dataExtension;  // 数据扩展字段

    @FieldIndex(13)
    public String extension;  // 扩展信息字段

    @FieldIndex(14)
    public String jumpUrl;  // 跳转URL地址

    @FieldIndex(15)
    public String conversationType;  // 对话类型

    @FieldIndex(16)
    public String title;  // 任务标题

    @Override
    public void decode(int fieldIndex, Object value) {
        switch (fieldIndex) {
            case 1: missionId = (String) value; break;
            case 2: type = (Integer) value; break;
            case 3: scene = (String) value; break;
            case 4: input = (String) value; break;
            case 5: createTime = (Long) value; break;
            case 6: output = (String) value; break;
            case 7: status = (Long) value; break;
            case 8: content = (String) value; break;
            case 9: durationMs = (Long) value; break;
            case 10: audioUrl = (String) value; break;
            case 11: audioType = (Integer) value; break;
            case 12: dataExtension = (String) value; break;
            case 13: extension = (String) value; break;
            case 14: jumpUrl = (String) value; break;
            case 15: conversationType = (String) value; break;
            case 16: title = (String) value; break;
        }
    }
}
