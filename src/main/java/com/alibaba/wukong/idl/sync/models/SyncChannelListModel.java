/*
 * Decoded list of SyncTopicModel entries. SyncInfoModelList.toContextModel builds one per topic to
 * hold the entries that carry a unit, and SyncContextModel.unitTopics maps topic names to these
 * lists.
 */
package com.alibaba.wukong.idl.sync.models;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class SyncChannelListModel implements Decodable {
    @FieldIndex(1)
    public List<SyncTopicModel> syncChannels;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                syncChannels = (List<SyncTopicModel>) value;
                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        return "SyncChannelListModel{" + "syncChannels=" + syncChannels + '}';
    }
}
