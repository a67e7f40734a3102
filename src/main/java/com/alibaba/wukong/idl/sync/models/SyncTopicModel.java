/*
 * Decoded per-topic sync state stored in SyncContextModel, with static converters to and from
 * SyncInfoModel. fromInfoModel and toInfoModel copy the shared fields one for one and map
 * tooLong2Tag to tag. toInfoModelList applies toInfoModel across a channel list under one topic.
 */
package com.alibaba.wukong.idl.sync.models;

import java.util.ArrayList;
import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class SyncTopicModel implements Decodable {
    @FieldIndex(1)
    public Long pts;

    @FieldIndex(2)
    public Long highPts;

    @FieldIndex(3)
    public Long seq;

    @FieldIndex(4)
    public Long timestamp;

    /**
     * Holds the value of SyncInfoModel.tooLong2Tag, and the converters map the two in both
     * directions.
     */
    @FieldIndex(5)
    public String tag;

    @FieldIndex(6)
    public String unit;

    @FieldIndex(7)
    public String channel;

    @FieldIndex(8)
    public String pipeline;

    @Override
    public String toString() {
        return "SyncTopicModel{" +
                "pts=" + pts +
                ", highPts=" + highPts +
                ", seq=" + seq +
                ", timestamp=" + timestamp +
                ", tag='" + tag + '\'' +
                ", unit='" + unit + '\'' +
                ", channel='" + channel + '\'' +
                ", pipeline='" + pipeline + '\'' +
                '}';
    }

    /**
     * Returns null for null input. The topic is not copied because SyncContextModel keeps it as
     * the map key, and minCreateTime, otherUnitSyncInfo and streamSyncInfo are dropped. Boxed and
     * string values are shared by reference.
     */
    public static SyncTopicModel fromInfoModel(SyncInfoModel infoModel) {
        if (infoModel == null) {
            return null;
        }
        SyncTopicModel topicModel = new SyncTopicModel();
        topicModel.pts = infoModel.pts;
        topicModel.highPts = infoModel.highPts;
        topicModel.seq = infoModel.seq;
        topicModel.timestamp = infoModel.timestamp;
        topicModel.tag = infoModel.tooLong2Tag;
        topicModel.unit = infoModel.unit;
        topicModel.channel = infoModel.channel;
        topicModel.pipeline = infoModel.pipeline;
        return topicModel;
    }

    /**
     * The topic argument restores the name that was held as a map key. Fields with no counterpart
     * here, such as minCreateTime, stay null. A null model returns null, and callers use that to
     * skip the entry.
     */
    public static SyncInfoModel toInfoModel(SyncTopicModel topicModel, String topic) {
        if (topicModel == null) {
            return null;
        }
        SyncInfoModel infoModel = new SyncInfoModel();
        infoModel.pts = topicModel.pts;
        infoModel.highPts = topicModel.highPts;
        infoModel.seq = topicModel.seq;
        infoModel.timestamp = topicModel.timestamp;
        infoModel.tooLong2Tag = topicModel.tag;
        infoModel.unit = topicModel.unit;
        infoModel.channel = topicModel.channel;
        infoModel.pipeline = topicModel.pipeline;
        infoModel.topic = topic;
        return infoModel;
    }

    /**
     * Returns null for a null list and an empty list for an empty one. Null elements are skipped,
     * so the result can be shorter than the input. Example: [a, null, b] with topic t gives two
     * SyncInfoModel entries, both with topic t.
     */
    public static List<SyncInfoModel> toInfoModelList(List<SyncTopicModel> topicModelList, String topic) {
        if (topicModelList == null) {
            return null;
        }
        List<SyncInfoModel> infoModelList = new ArrayList<>();
        for (SyncTopicModel topicModel : topicModelList) {
            SyncInfoModel infoModel = SyncTopicModel.toInfoModel(topicModel, topic);
            if (infoModel != null) {
                infoModelList.add(infoModel);
            }
        }
        return infoModelList;
    }

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                pts = (Long) value;
                break;
            case 2:
                highPts = (Long) value;
                break;
            case 3:
                seq = (Long) value;
                break;
            case 4:
                timestamp = (Long) value;
                break;
            case 5:
                tag = (String) value;
                break;
            case 6:
                unit = (String) value;
                break;
            case 7:
                channel = (String) value;
                break;
            case 8:
                pipeline = (String) value;
                break;
            default:
                break;
        }
    }
}
