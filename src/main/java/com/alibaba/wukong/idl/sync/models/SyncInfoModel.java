/*
 * Decoded sync state for one topic: position values, a tag, the topic name, a unit, per-unit and
 * per-stream sub-state maps, and channel and pipeline strings. SyncTopicModel converts to and from
 * it, SyncInfoModelList groups lists of it into a SyncContextModel, and SyncService sends and
 * receives it.
 */
package com.alibaba.wukong.idl.sync.models;

import java.util.Map;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class SyncInfoModel implements Decodable {

    @FieldIndex(1)
    public Long pts;

    @FieldIndex(2)
    public Long seq;

    @FieldIndex(3)
    public Long timestamp;

    @FieldIndex(4)
    public Long highPts;

    @FieldIndex(5)
    public String tooLong2Tag;

    /**
     * This value becomes the map key in SyncContextModel. toContextModel skips any entry whose
     * topic is null or empty.
     */
    @FieldIndex(6)
    public String topic;

    /**
     * minCreateTime, otherUnitSyncInfo and streamSyncInfo have no counterpart in SyncTopicModel.
     * They are lost when an entry passes through SyncContextModel and back.
     */
    @FieldIndex(7)
    public Long minCreateTime;

    @FieldIndex(8)
    public String unit;

    @FieldIndex(9)
    public Map<String, UnitSyncInfoModel> otherUnitSyncInfo;

    @FieldIndex(10)
    public Map<String, StreamSyncInfoModel> streamSyncInfo;

    @FieldIndex(11)
    public String channel;

    @FieldIndex(12)
    public String pipeline;

    @Override
    public String toString() {
        // String fields are printed in single quotes, and nested maps print through their values'
        // own toString. A null field prints as null.
        return "SyncInfoModel{" +
                "pts=" + pts +
                ", seq=" + seq +
                ", timestamp=" + timestamp +
                ", highPts=" + highPts +
                ", tooLong2Tag='" + tooLong2Tag + '\'' +
                ", topic='" + topic + '\'' +
                ", minCreateTime=" + minCreateTime +
                ", unit='" + unit + '\'' +
                ", otherUnitSyncInfo=" + otherUnitSyncInfo +
                ", streamSyncInfo=" + streamSyncInfo +
                ", channel='" + channel + '\'' +
                ", pipeline='" + pipeline + '\'' +
                '}';
    }

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                pts = (Long) value;
                break;
            case 2:
                seq = (Long) value;
                break;
            case 3:
                timestamp = (Long) value;
                break;
            case 4:
                highPts = (Long) value;
                break;
            case 5:
                tooLong2Tag = (String) value;
                break;
            case 6:
                topic = (String) value;
                break;
            case 7:
                minCreateTime = (Long) value;
                break;
            case 8:
                unit = (String) value;
                break;
            case 9:
                // This is an unchecked map cast, so key and value types are only checked when
                // read.
                otherUnitSyncInfo = (Map<String, UnitSyncInfoModel>) value;
                break;
            case 10:
                streamSyncInfo = (Map<String, StreamSyncInfoModel>) value;
                break;
            case 11:
                channel = (String) value;
                break;
            case 12:
                pipeline = (String) value;
                break;
            default:
                break;
        }
    }
}
