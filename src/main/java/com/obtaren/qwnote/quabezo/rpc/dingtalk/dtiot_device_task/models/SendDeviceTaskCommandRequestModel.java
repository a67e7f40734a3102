/*
 * Carries the fields of a request to send a task command to a device. decode copies each incoming
 * value into the field whose @FieldIndex equals its index, casting it to that field's type. Values
 * may arrive in any order, and a repeated index overwrites the earlier value.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models;

import java.util.Map;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class SendDeviceTaskCommandRequestModel implements Decodable {
    @FieldIndex(1)
    public Integer accountType;
    @FieldIndex(2)
    public String accountId;
    @FieldIndex(3)
    public Long targetDeviceId;
    // 任务类型
    @FieldIndex(4)
    public Integer taskType;
    // 命令类型
    @FieldIndex(5)
    public String action;
    @FieldIndex(6)
    public Integer stateCode;
    @FieldIndex(7)
    public Map<String, String> attributes;
    @FieldIndex(8)
    public Long expireTime;
    @FieldIndex(9)
    public String requestId;

    @Override
    public void decode(int index, Object value) {
        // A value of the wrong type makes the cast throw ClassCastException, and null is stored as
        // null. An index outside 1 to 9 matches no case and is ignored.
        switch (index) {
            case 1:
                this.accountType = (Integer)value;
                break;
            case 2:
                this.accountId = (String)value;
                break;
            case 3:
                this.targetDeviceId = (Long)value;
                break;
            case 4:
                this.taskType = (Integer)value;
                break;
            case 5:
                this.action = (String)value;
                break;
            case 6:
                this.stateCode = (Integer)value;
                break;
            case 7:
                this.attributes = (Map<String, String>)value;
                break;
            case 8:
                this.expireTime = (Long)value;
                break;
            case 9:
                this.requestId = (String)value;
        }
    }
}
