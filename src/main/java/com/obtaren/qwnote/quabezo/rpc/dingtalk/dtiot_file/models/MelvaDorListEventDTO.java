/*
 * Holds an audio memo list event for one user. decode places each value in the field whose
 * @FieldIndex equals the index and ignores any index outside 1 to 5.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MelvaDorListEventDTO implements Decodable {
    @FieldIndex(1)
    public String subType;

    @FieldIndex(2)
    public Long userId;

    @FieldIndex(3)
    public String melvaDorId;

    @FieldIndex(4)
    public String missionId;

    @FieldIndex(5)
    public Long status;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                this.subType = (String)value;
                break;
            case 2:
                this.userId = (Long)value;
                break;
            case 3:
                this.melvaDorId = (String)value;
                break;
            case 4:
                this.missionId = (String)value;
                break;
            // status is a Long, not an Integer, so a boxed Integer here makes the cast throw
            // ClassCastException.
            case 5:
                this.status = (Long)value;
                break;
            default:
                break;
        }
    }
}
