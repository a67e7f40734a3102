/*
 * Holds a device task event as a task type plus a recording task. decode sets each field from the
 * value whose index matches that field's @FieldIndex.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class DeviceTaskEventDTO implements Decodable {
    @FieldIndex(1)
    public Integer taskType;
    // 录制任务
    @FieldIndex(2)
    public RecordTaskDTO recordTask;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                this.taskType = (Integer)value;
                break;
            case 2:
                // A value of any other type, including null, is skipped, so an earlier recordTask
                // stays in place.
                if (value instanceof RecordTaskDTO) {
                    this.recordTask = (RecordTaskDTO)value;
                }
                break;
            default:
                break;
        }
    }
}
