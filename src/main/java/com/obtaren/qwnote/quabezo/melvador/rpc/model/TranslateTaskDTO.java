/*
 * Holds the protocol task id and audio stream address of a translate task, set by decode from
 * their FieldIndex numbers.
 */
package com.obtaren.qwnote.quabezo.melvador.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 同传任务基础数据结构
 */
public final class TranslateTaskDTO implements Decodable {
    @FieldIndex(2)
    public String protocolTaskId;  // 协议任务Id
    @FieldIndex(3)
    public String audioStreamWssUrl;  // 音频流地址

    @Override
    public void decode(int fieldIndex, Object value) {
        // Numbering starts at 2, so a value at index 1 matches no case and is dropped.
        switch (fieldIndex) {
            case 2: protocolTaskId = (String) value; break;
            case 3: audioStreamWssUrl = (String) value; break;
        }
    }
}
