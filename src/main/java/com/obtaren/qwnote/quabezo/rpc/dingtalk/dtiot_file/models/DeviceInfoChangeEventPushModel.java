/*
 * Reports a change to a device's info, such as its nickname, its online status and a list of
 * DevicePropertyDTO properties. decode sets each field from the value with the matching
 * @FieldIndex and skips unknown indexes.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class DeviceInfoChangeEventPushModel implements Decodable {
    @FieldIndex(1)
    public String eventType;
    @FieldIndex(2)
    public Long deviceId;
    @FieldIndex(3)
    public Integer devServId;
    @FieldIndex(4)
    public String deviceNick;
    @FieldIndex(5)
    public Integer onlineStatus;
    @FieldIndex(6)
    public List<DevicePropertyDTO> properties;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                this.eventType = (String)value;
                break;
            case 2:
                this.deviceId = (Long)value;
                break;
            case 3:
                this.devServId = (Integer)value;
                break;
            case 4:
                this.deviceNick = (String)value;
                break;
            case 5:
                this.onlineStatus = (Integer)value;
                break;
            case 6:
                // The list is cast without checking its elements, so a wrong element type surfaces
                // only when an entry is read as a DevicePropertyDTO.
                this.properties = (List<DevicePropertyDTO>)value;
                break;
            default:
                break;
        }
    }
}
