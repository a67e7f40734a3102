/*
 * Returns one page of the mission list together with hasMore and a cursor; decode fills each field
 * from its index and leaves absent ones null.
 */
package com.obtaren.qwnote.quabezo.melvador.rpc.model;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 获取任务列表响应（游标分页）
 */
public final class GetMissionListRspModel implements Decodable {
    @FieldIndex(1)
    public Boolean hasMore;

    @FieldIndex(2)
    public String cursor;

    @FieldIndex(3)
    public List<MissionInfoModel> missionList;

    @Override
    public void decode(int fieldIndex, Object value) {
        switch (fieldIndex) {
            case 1: hasMore = (Boolean) value; break;
            case 2: cursor = (String) value; break;
            // The unchecked cast does not verify that the elements are MissionInfoModel objects.
            case 3: missionList = (List<MissionInfoModel>) value; break;
        }
    }
}
