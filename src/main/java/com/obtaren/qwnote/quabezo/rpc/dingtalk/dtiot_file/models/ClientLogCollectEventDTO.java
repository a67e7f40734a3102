/*
 * Holds a client log collection event with a time window from startTime to endTime. decode maps
 * each index to the field with the same @FieldIndex.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class ClientLogCollectEventDTO implements Decodable {
    @FieldIndex(1)
    public String subType;

    @FieldIndex(2)
    public String commandId;

    @FieldIndex(3)
    public String reason;

    @FieldIndex(4)
    public Long startTime;

    @FieldIndex(5)
    public Long endTime;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                this.subType = (String)value;
                break;
            case 2:
                this.commandId = (String)value;
                break;
            case 4:
                this.startTime = (Long)value;
                break;
            case 5:
                this.endTime = (Long)value;
                break;
            // Index 3 is checked after 4 and 5 and runs on into default, which only breaks, so it
            // behaves like the other cases.
            case 3:
                this.reason = (String)value;
            default:
                break;
        }
    }
}
