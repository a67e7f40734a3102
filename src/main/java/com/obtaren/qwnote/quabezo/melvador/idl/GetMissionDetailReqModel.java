/*
 * Carries the three request fields for fetching one mission's details, filled by decode from
 * index-value pairs whose numbers mirror the FieldIndex annotations.
 */
package com.obtaren.qwnote.quabezo.melvador.idl;

import app.codec.FieldIndex;
import app.codec.Decodable;

/**
 * 获取任务详情请求模型
 */
public final class GetMissionDetailReqModel implements Decodable {
    @FieldIndex(1)
    public String missionId;  // 任务ID

    @FieldIndex(2)
    public Boolean simplified;  // 是否简化返回

    @FieldIndex(3)
    public Long createTime;  // 任务创建时间

    @Override
    public void decode(int index, Object value) {
        // Indexes other than 1 to 3 fall through the switch and change nothing.
        switch (index) {
            case 1: missionId = (String) value; break;
            case 2: simplified = (Boolean) value; break;
            case 3: createTime = (Long) value; break;
        }
    }
}
