/*
 * Describes one device property as an id, a name and two Long timestamps; it is the element type
 * of the property lists in DeviceModel and UpdateDevicePropertiesRequestModel.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class DevicePropertyModel implements Decodable {

    @FieldIndex(1)
    public String propertyId;//属性id
    @FieldIndex(2)
    public String propertyName;//属性名
    @FieldIndex(3)
    public Long gmtCreate;
    @FieldIndex(4)
    public Long gmtModified;

    @Override
    public void decode(int index, Object value) {
        // An Integer passed for index 3 or 4 throws ClassCastException, because a cast to Long
        // does not widen.
        switch (index) {
            case 1:
                propertyId = (String) value;
                break;
            case 2:
                propertyName = (String) value;
                break;
            case 3:
                gmtCreate = (Long) value;
                break;
            case 4:
                gmtModified = (Long) value;
                break;
            default:
                break;
        }
    }
}
