/*
 * Request body for listing device connections, built by the caller and sent through
 * queryDeviceConnections. decode maps indexes 1 to 5 onto the fields with the same FieldIndex and
 * ignores any other index.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class QueryDeviceConnectionListRequestModel implements Decodable {

    @FieldIndex(1)
    public Integer accountType;

    @FieldIndex(2)
    public String accountId;

    @FieldIndex(3)
    public Long deviceId;

    @FieldIndex(4)
    public String requestId;

    @FieldIndex(5)
    public String scene;

    @Override
    public void decode(int idx, Object value) {
        switch (idx) {
            case 1:
                accountType = (Integer)value;
                break;
            case 2:
                accountId = (String)value;
                break;
            // Index 3 must decode to a Long, since deviceId is cast without conversion.
            case 3:
                deviceId = (Long)value;
                break;
            case 4:
                requestId = (String)value;
                break;
            case 5:
                scene = (String)value;
                break;
            default:
                break;
        }
    }
}
