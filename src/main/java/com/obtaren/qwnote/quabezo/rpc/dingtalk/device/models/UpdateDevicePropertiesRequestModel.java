/*
 * Request for updateDeviceProperties: the account making the change, the device by deviceId and
 * devServId, and the list of DevicePropertyModel to write, decoded by FieldIndex 1 to 6.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class UpdateDevicePropertiesRequestModel implements Decodable {

    /**
     * 唯一ID
     */
    @FieldIndex(1)
    public String requestId;

    /**
     * 账户类型
     */
    @FieldIndex(2)
    public Integer accountType;

    /**
     * 账户ID
     */
    @FieldIndex(3)
    public String accountId;

    /**
     * 设备id
     */
    @FieldIndex(4)
    public Long deviceId;

    /**
     * 设备业务id
     */
    @FieldIndex(5)
    public Integer devServId;

    /**
     * 要更新的属性列表
     */
    @FieldIndex(6)
    public List<DevicePropertyModel> devicePropertyModels;

    @Override
    public void decode(int index, Object value) {
        // Each case casts to its field's type. The list at index 6 is cast without checking its
        // elements, so a wrong element type surfaces only when an element is read.
        switch (index) {
            case 1:
                requestId = (String) value;
                break;
            case 2:
                accountType = (Integer) value;
                break;
            case 3:
                accountId = (String) value;
                break;
            case 4:
                deviceId = (Long) value;
                break;
            case 5:
                devServId = (Integer) value;
                break;
            case 6:
                devicePropertyModels = (List<DevicePropertyModel>) value;
                break;
            // Other indexes are ignored.
            default:
                break;
        }
    }
}
