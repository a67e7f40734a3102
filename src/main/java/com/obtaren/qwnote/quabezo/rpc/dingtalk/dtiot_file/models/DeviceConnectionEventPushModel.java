/*
 * Pushes a device connection change as an event type plus a DeviceConnectionDTO. decode stores
 * each value by its @FieldIndex and drops other indexes.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models;

import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models.DeviceConnectionDTO;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class DeviceConnectionEventPushModel implements Decodable {
    @FieldIndex(1)
    public Integer eventType;
    @FieldIndex(2)
    public DeviceConnectionDTO deviceConnection;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                this.eventType = (Integer)value;
                break;
            case 2:
                // The value is cast, not checked: anything that is not a DeviceConnectionDTO
                // throws ClassCastException.
                this.deviceConnection = (DeviceConnectionDTO)value;
                break;
            default:
                break;
        }
    }
}
