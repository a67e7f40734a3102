/*
 * Holds the four inputs for creating an audio memo, each assigned by decode when the decoder
 * reports that field's index.
 */
package com.obtaren.qwnote.quabezo.melvador.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 创建语音记请求模型
 */
public final class CreateMelvaDorReqModel implements Decodable {
    @FieldIndex(1)
    public String audioUrl;                     // 音频文件URL
    @FieldIndex(2)
    public String asrText;                      // 识别文本内容
    @FieldIndex(3)
    public Long durationMs;                     // 音频时长（毫秒）
    @FieldIndex(4)
    public Integer audioType;                   // 音频类型

    @Override
    public void decode(int fieldIndex, Object value) {
        // Each cast must agree with the field type, so index 3 needs a Long and index 4 an Integer
        // or a ClassCastException is thrown; unknown indexes are ignored.
        switch (fieldIndex) {
            case 1: audioUrl = (String) value; break;
            case 2: asrText = (String) value; break;
            case 3: durationMs = (Long) value; break;
            case 4: audioType = (Integer) value; break;
        }
    }
}
