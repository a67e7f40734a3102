/*
 * Wraps the TranslateTaskDTO returned for a created translate task; decode stores index 1 and
 * leaves translateTask null when it is absent.
 */
package com.obtaren.qwnote.quabezo.melvador.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 创建同传任务响应模型
 */
public final class CreateTranslateTaskResultModel implements Decodable {
    @FieldIndex(1)
    public TranslateTaskDTO translateTask;  // 同传任务信息

    @Override
    public void decode(int fieldIndex, Object value) {
        switch (fieldIndex) {
            case 1: translateTask = (TranslateTaskDTO) value; break;
        }
    }
}
