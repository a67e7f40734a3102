/*
 * Request body for requestDeviceConnections. It uses the same first four indexes as the list
 * query, and index 5 carries appDeviceName where the query has scene.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class RequestDeviceConnectionsRequestModel implements Decodable {

    @FieldIndex(1)
    public Integer accountType;

    @FieldIndex(2)
    public String accountId;

    @FieldIndex(3)
    public Long deviceId;

    @FieldIndex(4)
    public String requestId;

    @FieldIndex(5)
    public String appDeviceName;

    /**
     * Each case casts without conversion, and indexes other than 1 to 5 are dropped, so an
     * unlisted field never reaches this object.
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
                deviceId = (Long)value;
                break;
            case 4:
                requestId = (String)value;
                break;
            case 5:
                appDeviceName = (String)value;
                break;
            default:
                break;
        }
    }
}
