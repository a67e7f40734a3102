/*
 * A page request for the paragraphs of a task: the task by id and uuid, a start time, a paragraph
 * uuid, a direction code, a page size and a creator. decode sets them by index 1 to 7.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesParagraphRequestModel implements Decodable {

    @FieldIndex(1)
    public Long taskId;

    @FieldIndex(2)
    public Long startTime;

    @FieldIndex(3)
    public Long uuid;

    @FieldIndex(4)
    public Integer direction;

    @FieldIndex(5)
    public Integer pageSize;

    @FieldIndex(6)
    public String creator;

    @FieldIndex(7)
    public String taskUuid;

    @Override
    public String toString() {
        // Prints startTime, uuid, direction, pageSize and taskUuid, and leaves out taskId and
        // creator. For example, startTime 100, uuid 5, direction 1, pageSize 20 and taskUuid abc
        // give MinutesParagraphRequestModel{startTime=100, uuid=5, direction=1, pageSize=20,
        // taskUuid='abc'}, and a null field prints as null.
        return "MinutesParagraphRequestModel{"
                + "startTime=" + startTime
                + ", uuid=" +
                uuid + ", direction=" +
                direction + ", pageSize=" +
                pageSize + ", taskUuid='" +
                taskUuid + '\'' +
                '}';
    }

    @Override
    public void decode(int i, Object o) {
        switch (i) {
            case 1:
                taskId = (Long) o;
                break;
            case 2:
                startTime = (Long) o;
                break;
            case 3:
                uuid = (Long) o;
                break;
            case 4:
                direction = (Integer) o;
                break;
            case 5:
                pageSize = (Integer) o;
                break;
            case 6:
                creator = (String) o;
                break;
            case 7:
                taskUuid = (String) o;
                break;
            default:
                break;
        }
    }
}
