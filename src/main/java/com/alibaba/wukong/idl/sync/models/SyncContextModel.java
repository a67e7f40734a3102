/*
 * Decoded sync context keyed by topic name. topics holds one SyncTopicModel per topic without a
 * unit, and unitTopics holds a list per topic for entries with a unit. SyncInfoModelList converts
 * to and from this shape.
 */
package com.alibaba.wukong.idl.sync.models;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class SyncContextModel implements Decodable {
    @FieldIndex(1)
    public Map<String, SyncTopicModel> topics;

    @FieldIndex(2)
    public Map<String, SyncChannelListModel> unitTopics;

    @Override
    public String toString() {
        // The object is serialized to JSON via fastjson. An exception during serialization yields
        // an empty string instead of propagating out of toString.
        try {
            return JSONObject.toJSONString(this);
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                topics = (Map<String, SyncTopicModel>) value;
                break;
            case 2:
                unitTopics = (Map<String, SyncChannelListModel>) value;
                break;
            default:
                break;
        }
    }
}
