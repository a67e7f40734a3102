/*
 * Holds one device-connection record as it appears in a connection-list reply. The decoder calls
 * decode once per received field, and the switch stores the value in the field whose FieldIndex
 * matches the index. The annotation numbers and the case labels must therefore stay in step.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class DeviceConnectionDTO implements Decodable {

    @FieldIndex(1)
    public String connectionId;

    @FieldIndex(2)
    public Integer accountType;

    @FieldIndex(3)
    public String accountId;

    @FieldIndex(4)
    public Long deviceId;

    @FieldIndex(5)
    public String connectUid;

    @FieldIndex(6)
    public Integer state;

    @FieldIndex(7)
    public String appDeviceId;

    @FieldIndex(8)
    public String appDeviceName;

    @FieldIndex(9)
    public String appType;

    /**
     * Leaves every field null until decode sets it.
     */
    public DeviceConnectionDTO() {
    }

    /**
     * Indexes outside 1 to 9 fall to default and are ignored. A null value leaves the field null.
     * A value of the wrong boxed type, such as an Integer at index 4, throws ClassCastException.
     */
    @Override
    public void decode(int idx, Object value) {
        switch (idx) {
            case 1:
                connectionId = (String)value;
                break;
            case 2:
                accountType = (Integer)value;
                break;
            case 3:
                accountId = (String)value;
                break;
            case 4:
                deviceId = (Long)value;
                break;
            case 5:
                connectUid = (String)value;
                break;
            case 6:
                state = (Integer)value;
                break;
            case 7:
                appDeviceId = (String)value;
                break;
            case 8:
                appDeviceName = (String)value;
                break;
            case 9:
                appType = (String)value;
                break;
            default:
                break;
        }
    }
}
