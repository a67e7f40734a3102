/*
 * Reports how many missions a delete removed; decode fills deletedCount from index 1, which must
 * be an Integer, and ignores other indexes.
 */
package com.obtaren.qwnote.quabezo.melvador.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 删除任务响应
 */
public final class DeleteMissionRspModel implements Decodable {
    @FieldIndex(1)
    public Integer deletedCount;  // 删除的数量

    @Override
    public void decode(int fieldIndex, Object value) {
        switch (fieldIndex) {
            case 1: deletedCount = (Integer) value; break;
        }
    }
}
