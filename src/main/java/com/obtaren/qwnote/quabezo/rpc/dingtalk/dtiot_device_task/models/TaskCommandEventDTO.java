/*
 * Holds a task command event aimed at one device. decode stores each value in the field whose
 * @FieldIndex matches the given index. Any other index is ignored, and a repeated index overwrites
 * the earlier value.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models;

import java.util.Map;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class TaskCommandEventDTO implements Decodable {
    @FieldIndex(1)
    public Integer accountType;

    @FieldIndex(2)
    public String accountId;

    @FieldIndex(3)
    public Long deviceId;

    @FieldIndex(4)
    public String creatorUid;

    // 任务类型
    @FieldIndex(5)
    public Integer taskType;

    // 命令类型
    @FieldIndex(6)
    public String action;

    @FieldIndex(7)
    public Integer stateCode;

    @FieldIndex(8)
    public Map<String, String> attributes;

    @FieldIndex(9)
    public Long expireTime;

    @Override
    public void decode(int index, Object value) {
        // Fields 1 to 7 and 9 are cast straight to their type, so a mismatched value throws
        // ClassCastException, while null simply clears the field.
        switch (index) {
            case 1:
                this.accountType = (Integer)value;
                break;
            case 2:
                this.accountId = (String)value;
                break;
            case 3:
                this.deviceId = (Long)value;
                break;
            case 4:
                this.creatorUid = (String)value;
                break;
            case 5:
                this.taskType = (Integer)value;
                break;
            case 6:
                this.action = (String)value;
                break;
            case 7:
                // 状态码
                this.stateCode = (Integer)value;
                break;
            case 8:
                // Unlike the other cases, a non-Map value or null is dropped rather than cast,
                // which leaves any earlier attributes in place; the types of the map entries are
                // not checked.
                if (value instanceof Map) {
                    this.attributes = (Map<String, String>)value;
                }
                break;
            case 9:
                this.expireTime = (Long)value;
                break;
            default:
                break;
        }
    }
}
