/*
 * Lists the mission ids to delete; decode assigns the whole list at index 1 through an unchecked
 * cast, so element types are not verified there.
 */
package com.obtaren.qwnote.quabezo.melvador.rpc.model;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 删除任务请求
 */
public final class DeleteMissionReqModel implements Decodable {
    @FieldIndex(1)
    public List<String> missionIds;  // 任务ID列表

    @Override
    public void decode(int fieldIndex, Object value) {
        switch (fieldIndex) {
            case 1: missionIds = (List<String>) value; break;
        }
    }
}
