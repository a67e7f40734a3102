/*
 * Result of queryUserBindDevices, holding the bound devices as a list of DeviceModel under
 * FieldIndex 1.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class QueryUserBindDevicesResultModel implements Decodable {

    @FieldIndex(1)
    public List<DeviceModel> deviceModel;//设备信息

    @Override
    public void decode(int index, Object value) {
        switch (index){
            case 1:
                // Unchecked cast; element types are checked only when an element is read.
                deviceModel = (List<DeviceModel>)value;
                break;
            default:
                break;
        }
    }
}
