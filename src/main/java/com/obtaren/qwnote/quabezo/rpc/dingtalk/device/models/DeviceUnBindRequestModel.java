/*
 * Carries the unbindV3 request: who asks (accountType, accountId), which device (deviceId,
 * devServId) and a requestId, decoded by FieldIndex 1 to 5.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class DeviceUnBindRequestModel implements Decodable{

    @FieldIndex(1)
    public Integer accountType;

    @FieldIndex(2)
    public String accountId;

    /**
     * A Long, unlike the Integer deviceId in DeviceModel.
     */
    @FieldIndex(3)
    public Long deviceId;

    @FieldIndex(4)
    public Integer devServId;

    @FieldIndex(5)
    public String requestId;

    @Override
    public void decode(int index, Object value) {
        // Indexes outside 1 to 5 leave the fields unchanged.
        switch (index){
            case 1:
                accountType = (Integer)value;
                break;
            case 2:
                accountId = (String)value;
                break;
            case 3:
                deviceId = (Long)value;
                break;
            case 4:
                devServId = (Integer)value;
                break;
            case 5:
                requestId = (String)value;
                break;
            default:
                break;
        }
    }
}
