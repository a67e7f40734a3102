/*
 * Wraps a single MissionInfoModel from the rpc model package as the detail response; decode
 * accepts only index 1 and leaves missionInfo null if that index never arrives.
 */
package com.obtaren.qwnote.quabezo.melvador.idl;

import com.obtaren.qwnote.quabezo.melvador.rpc.model.MissionInfoModel;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 获取任务详情响应模型
 */
public final class GetMissionDetailRspModel implements Decodable {
    @FieldIndex(1)
    public MissionInfoModel missionInfo;  // 任务详情

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1: missionInfo = (MissionInfoModel) value; break;
        }
    }
}
