/*
 * Request body for updateDeviceConnection, carrying connectionId along with account, device and
 * state fields. Its indexes are numbered independently of DeviceConnectionDTO: connectionId is
 * index 3 here but index 1 there, so values cannot be copied across by index number.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class UpdateDeviceConnectionRequestModel implements Decodable {

    @FieldIndex(1)
    public Integer  accountType;

    @FieldIndex(2)
    public String   accountId;

    @FieldIndex(3)
    public String   connectionId;

    @FieldIndex(4)
    public Integer  state;

    @FieldIndex(5)
    public String   appDeviceName;

    @FieldIndex(6)
    public String   requestId;

    @FieldIndex(7)
    public Long     lastActiveTime;

    @FieldIndex(8)
    public Long     deviceId;

    @FieldIndex(9)
    public String   appDeviceId;

    /**
     * Indexes 7 and 8 must decode to Long, and the rest to Integer or String as declared. Unknown
     * indexes are ignored.
     */
    @Override
    public void decode(int idx, Object value) {
        switch (idx) {
            case 1:
                accountType = (Integer)value;
                break;
            case 2:
                accountId = (String)value;
                break;
            case 3:
                connectionId = (String)value;
                break;
            case 4:
                state = (Integer)value;
                break;
            case 5:
                appDeviceName = (String)value;
                break;
            case 6:
                requestId = (String)value;
                break;
            case 7:
                lastActiveTime = (Long)value;
                break;
            case 8:
                deviceId = (Long)value;
                break;
            case 9:
                appDeviceId = (String)value;
                break;
            default:
                break;
        }
    }
}
