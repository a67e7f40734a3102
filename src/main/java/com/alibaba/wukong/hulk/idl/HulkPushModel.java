/*
 * Holds one decoded push delivered over the channel: the codec calls decode with each field index,
 * and index 1 fills the list of PushDataModel entries.
 */
package com.alibaba.wukong.hulk.idl;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * 通道下来的模型
 */
public final class HulkPushModel implements Decodable {
    @FieldIndex(1)
    public List<PushDataModel> pushDataList;

    @Override
    public void decode(int index, Object val) {
        switch (index) {
        case 1:
            pushDataList = (List<PushDataModel>)val;
            break;
        default:
            break;
        }
    }
}
