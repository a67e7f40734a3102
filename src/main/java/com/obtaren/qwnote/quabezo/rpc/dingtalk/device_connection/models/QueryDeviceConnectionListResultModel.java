/*
 * Reply to queryDeviceConnections, holding the connection list at index 1.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class QueryDeviceConnectionListResultModel implements Decodable {

    @FieldIndex(1)
    public java.util.List<DeviceConnectionDTO> connectionList;

    @Override
    public void decode(int idx, Object value) {
        switch (idx) {
            case 1:
                // The cast is unchecked, so a list with elements of another type only fails when
                // an element is read as DeviceConnectionDTO.
                this.connectionList = (List<DeviceConnectionDTO>) value;
                break;
            default:
                break;
        }
    }
}
