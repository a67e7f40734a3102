/*
 * Holds a sync position: pts, highPts, seq and timestamp, along with the too-long tag, topic and
 * routing fields. fromInfoModel builds a cursor from a received SyncInfoModel, toInfoModel builds
 * that model back from the cursor, and toTopicModel produces the SyncTopicModel form. The class is
 * Serializable with a fixed serialVersionUID, so changing its fields changes its stored form.
 */
package app.sync.base;

import com.alibaba.wukong.idl.sync.models.SyncInfoModel;
import com.alibaba.wukong.idl.sync.models.SyncTopicModel;

import java.io.Serializable;

import util.IdParser;

/**
 * Desc 同步游标
 */
public final class SyncCursor implements Serializable {

    private static final long serialVersionUID = -7288113403066695348L;
    public long pts;
    public long highPts;
    public long seq;
    public long timestamp;
    public long minCreateTime;
    public String tooLong2Tag;
    public String topic;

    public String unit;
    public String channel;
    public String pipeline;

    /**
     * Returns null for a null cursor. topic and minCreateTime are left out of the topic model, and
     * tooLong2Tag is written to the model's tag field.
     */
    public static SyncTopicModel toTopicModel(SyncCursor cursor) {
        if (cursor == null) {
            return null;
        }
        SyncTopicModel model = new SyncTopicModel();
        model.highPts = cursor.highPts;
        model.pts = cursor.pts;
        model.seq = cursor.seq;
        model.tag = cursor.tooLong2Tag;
        model.timestamp = cursor.timestamp;
        model.unit = cursor.unit;
        model.channel = cursor.channel;
        model.pipeline = cursor.pipeline;
        return model;
    }

    /**
     * Returns null for null input. Each numeric field (pts, seq, timestamp, highPts,
     * minCreateTime) is read through IdParser.parse, while the string fields are copied unchanged.
     */
    public static SyncCursor fromInfoModel(SyncInfoModel model) {
        if (model == null) {
            return null;
        }
        SyncCursor cursor = new SyncCursor();
        cursor.pts = IdParser.parse(model.pts);
        cursor.seq = IdParser.parse(model.seq);
        cursor.timestamp = IdParser.parse(model.timestamp);
        cursor.highPts = IdParser.parse(model.highPts);
        cursor.tooLong2Tag = model.tooLong2Tag;
        cursor.topic = model.topic;
        cursor.minCreateTime = IdParser.parse(model.minCreateTime);
        cursor.unit = model.unit;
        cursor.channel = model.channel;
        cursor.pipeline = model.pipeline;
        return cursor;
    }

    /**
     * Prints only the position. For example, pts 5, highPts 9, seq 2, timestamp 100 and no tag
     * give "5,9;2;100;": a comma after pts, semicolons after the rest, and an empty string for a
     * null tag.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(pts).append(",")
                .append(highPts).append(";")
                .append(seq).append(";")
                .append(timestamp).append(";")
                .append(tooLong2Tag == null ? "" : tooLong2Tag);
        return sb.toString();
    }

    /**
     * The reverse of fromInfoModel: copies every field, including topic and minCreateTime, into a
     * new SyncInfoModel.
     */
    public SyncInfoModel toInfoModel() {
        SyncInfoModel model = new SyncInfoModel();
        model.pts = pts;
        model.seq = seq;
        model.timestamp = timestamp;
        model.highPts = highPts;
        model.tooLong2Tag = tooLong2Tag;
        model.topic = topic;
        model.minCreateTime = minCreateTime;
        model.unit = unit;
        model.channel = channel;
        model.pipeline = pipeline;
        return model;
    }

    /**
     * Two cursors count as equal when pts, highPts, seq and timestamp match. The tag, topic,
     * minCreateTime and routing fields are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof SyncCursor) {
            SyncCursor cursor = (SyncCursor) obj;
            if (pts != cursor.pts || highPts != cursor.highPts || seq != cursor.seq || timestamp != cursor.timestamp) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int h = (int) (pts ^ (pts >>> 32));
        h = 31 * h + (int) (highPts ^ (highPts >>> 32));
        h = 31 * h + (int) (seq ^ (seq >>> 32));
        h = 31 * h + (int) (timestamp ^ (timestamp >>> 32));
        return h;
    }
}
