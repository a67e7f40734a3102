/*
 * Carries a mission id plus the input, content, duration and extension to change on that mission,
 * each assigned by decode under its FieldIndex number.
 */
package com.obtaren.qwnote.quabezo.melvador.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 更新任务请求
 */
public final class UpdateMissionReqModel implements Decodable {
    @FieldIndex(1)
    public String missionId;  // 任务ID，用于标识要更新的任务

    @FieldIndex(2)
    public String input;  // 更新任务输入内容

    @FieldIndex(3)
    public String content;  // 更新任务相关的文本内容

    @FieldIndex(4)
    public Long durationMs;  // 更新语音时长（毫秒）

    @FieldIndex(5)
    public String extension;  // 更新扩展字段

    @Override
    public void decode(int fieldIndex, Object value) {
        // A field whose index never arrives stays null, and index 4 must be a Long or the cast
        // throws ClassCastException.
        switch (fieldIndex) {
            case 1: missionId = (String) value; break;
            case 2: input = (String) value; break;
            case 3: content = (String) value; break;
            case 4: durationMs = (Long) value; break;
            case 5: extension = (String) value; break;
        }
    }
}
