/*
 * Decoded list of SyncInfoModel entries, plus static converters to and from SyncContextModel.
 * toContextModel groups entries by topic, and toInfoModel flattens a context back into a list.
 * Both rely on SyncTopicModel to copy the fields of each entry.
 */
package com.alibaba.wukong.idl.sync.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class SyncInfoModelList implements Decodable {

    @FieldIndex(1)
    public List<SyncInfoModel> syncInfoList;

    @Override
    public String toString() {
        return "SyncInfoModelList{" +
                "syncInfoList=" + syncInfoList +
                '}';
    }

    /**
     * Returns null for a null or empty list. Otherwise it returns a context with both maps
     * allocated, even if every entry was skipped. Entries without a unit go to topics, where a
     * later entry with the same topic replaces an earlier one. Entries with a unit are appended in
     * list order to that topic's channel list. Example: entries (t, no unit), (t, u1), (t, u2)
     * give topics {t: first} and unitTopics {t: [second, third]}.
     */
    public static SyncContextModel toContextModel(SyncInfoModelList model) {
        if (model == null || model.syncInfoList == null || model.syncInfoList.size() == 0) {
            return null;
        }
        SyncContextModel contextModel = new SyncContextModel();
        contextModel.topics = new HashMap<>();
        contextModel.unitTopics = new HashMap<>();
        for (SyncInfoModel syncInfoModel : model.syncInfoList) {
            if (syncInfoModel == null || TextUtils.isEmpty(syncInfoModel.topic)) {
                continue;
            }
            String topicKey = syncInfoModel.topic;
            SyncTopicModel topicModel = SyncTopicModel.fromInfoModel(syncInfoModel);
            if (TextUtils.isEmpty(syncInfoModel.unit)) {
                contextModel.topics.put(topicKey, topicModel);
            } else {
                SyncChannelListModel listModel = contextModel.unitTopics.get(syncInfoModel.topic);
                if (listModel == null) {
                    listModel = new SyncChannelListModel();
                    contextModel.unitTopics.put(topicKey, listModel);
                }
                if (listModel.syncChannels == null) {
                    listModel.syncChannels = new ArrayList<>();
                }
                listModel.syncChannels.add(topicModel);
            }
        }
        return contextModel;
    }

    /**
     * Topic entries come first, followed by every entry from each unit list, each given its map
     * key as topic. For maps built by toContextModel, the order follows HashMap iteration. When
     * both maps are null the result is an empty list, not null.
     */
    public static SyncInfoModelList toInfoModel(SyncContextModel model) {
        if (model == null) {
            return null;
        }
        SyncInfoModelList infoModelList = new SyncInfoModelList();
        infoModelList.syncInfoList = new ArrayList<>();
        if (model.topics != null) {
            for (Map.Entry<String, SyncTopicModel> entry : model.topics.entrySet()) {
                SyncInfoModel infoModel = SyncTopicModel.toInfoModel(entry.getValue(), entry.getKey());
                if (infoModel == null) {
                    continue;
                }
                infoModelList.syncInfoList.add(infoModel);
            }
        }
        if (model.unitTopics != null) {
            for (Map.Entry<String, SyncChannelListModel> unitEntry : model.unitTopics.entrySet()) {
                if (unitEntry.getValue() != null) {
                    List<SyncInfoModel> unitInfoModels = SyncTopicModel.toInfoModelList(unitEntry.getValue().syncChannels, unitEntry.getKey());
                    if (unitInfoModels != null) {
                        infoModelList.syncInfoList.addAll(unitInfoModels);
                    }
                }
            }
        }
        return infoModelList;
    }

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                syncInfoList = (List<SyncInfoModel>) value;
                break;
            default:
                break;
        }
    }
}
