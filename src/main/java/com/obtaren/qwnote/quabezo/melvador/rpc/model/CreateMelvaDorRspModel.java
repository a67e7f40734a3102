/*
 * Returns the id of a newly created audio memo; decode sets melvaDorId for index 1 and ignores
 * every other index.
 */
package com.obtaren.qwnote.quabezo.melvador.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 创建语音记响应模型
 */
public final class CreateMelvaDorRspModel implements Decodable {
    @FieldIndex(1)
    public String melvaDorId;   // 创建的语音记ID

    @Override
    public void decode(int fieldIndex, Object value) {
        switch (fieldIndex) {
            case 1: melvaDorId = (String) value; break;
        }
    }
}
