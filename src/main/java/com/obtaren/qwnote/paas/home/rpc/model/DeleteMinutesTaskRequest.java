/*
 * Carries the fields that identify a minutes task to delete, a task id, a uuid, a front minutes
 * type and a business type, and fills them one at a time by field index through decode.
 */
package com.obtaren.qwnote.paas.home.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

public class DeleteMinutesTaskRequest implements Decodable {

    @FieldIndex(1)
    public Long taskId;

    @FieldIndex(2)
    public String uuid;

    @FieldIndex(3)
    public Integer frontMinutesType;

    @FieldIndex(4)
    public Integer bizType;

    @Override
    public void decode(int i, Object o) {
        // Indexes other than 1 to 4 are ignored, and any field never decoded stays null.
        switch (i) {
            case 1:
                taskId = (Long) o;
                break;
            case 2:
                uuid = (String) o;
                break;
            case 3:
                frontMinutesType = (Integer) o;
                break;
            case 4:
                bizType = (Integer) o;
                break;
            default:
                break;
        }
    }
}
