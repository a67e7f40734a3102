/*
 * Holds an event decoded field by field: the namespace and event name, the task's id, creator,
 * uuid, video url and business type, and a map of extra string entries. Each FieldIndex from 1 to
 * 8 maps to one field in the switch of decode.
 */
package com.obtaren.qwnote.paas.home.sync;

import java.util.Map;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * 分离状态事件
 */
public class SeparateStatusEvent implements Decodable {

    /**
     * 业务命名空间
     */
    @FieldIndex(1)
    public String nameSpace;

    /**
     * 事件名
     */
    @FieldIndex(2)
    public String eventName;

    /**
     * taskId and uuid both appear here, as they do in the delete request model.
     */
    @FieldIndex(3)
    public Long taskId;

    /**
     * creator is a Long, so it stays null when the event does not carry it.
     */
    @FieldIndex(4)
    public Long creator;

    @FieldIndex(5)
    public String uuid;

    @FieldIndex(6)
    public String videoUrl;

    @FieldIndex(7)
    public Integer bizType;

    /**
     * 扩展信息
     */
    @FieldIndex(8)
    public Map<String,String> extend;

    /**
     * Indexes outside 1 to 8 are ignored. A value whose type does not match its field's type
     * throws ClassCastException.
     */
    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                this.nameSpace = (String) o;
                break;
            case 2:
                this.eventName = (String) o;
                break;
            case 3:
                this.taskId = (Long) o;
                break;
            case 4:
                this.creator = (Long) o;
                break;
            case 5:
                this.uuid = (String) o;
                break;
            case 6:
                this.videoUrl = (String) o;
                break;
            case 7:
                this.bizType = (Integer) o;
                break;
            case 8:
                // The map cast is unchecked, so keys or values that are not Strings fail only when
                // they are read.
                this.extend = (Map<String,String>) o;
                break;
            default:
                break;
        }
    }
}
