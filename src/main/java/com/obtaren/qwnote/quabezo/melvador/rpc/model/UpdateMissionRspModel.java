/*
 * Returns the mission after an update; decode stores a MissionInfoModel at index 1 and ignores
 * other indexes.
 */
package com.obtaren.qwnote.quabezo.melvador.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 更新任务响应
 */
public final class UpdateMissionRspModel implements Decodable {
    @FieldIndex(1)
    public MissionInfoModel missionInfo;  // 更新后的任务信息

    @Override
    public void decode(int fieldIndex, Object value) {
        switch (fieldIndex) {
            case 1: missionInfo = (MissionInfoModel) value; break;
        }
    }
}
