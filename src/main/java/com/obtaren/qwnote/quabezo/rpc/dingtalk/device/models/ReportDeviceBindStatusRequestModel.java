/*
 * Request for reportDeviceBindStatus. It names the device by deviceId and devServId, the bind
 * target by type and id, and carries the reported bindStatus, all decoded by FieldIndex 1 to 6.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class ReportDeviceBindStatusRequestModel implements Decodable {

    /**
     * 唯一id标识
     */
    @FieldIndex(1)
    public String requestId;

    /**
     * 被绑定的目标对象类型
     */
    @FieldIndex(2)
    public Integer bindTargetType;

    /**
     * 被绑定的目标对象id
     */
    @FieldIndex(3)
    public String bindTargetId;

    /**
     * A Long, while DeviceModel.deviceId is an Integer.
     */
    @FieldIndex(4)
    public Long deviceId;

    /**
     * 业务id
     */
    @FieldIndex(5)
    public Integer devServId;

    /**
     * An Integer whose values this code does not define; DeviceModel carries a field of the same
     * name at index 20.
     */
    @FieldIndex(6)
    public Integer bindStatus;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                requestId = (String) value;
                break;
            case 2:
                bindTargetType = (Integer) value;
                break;
            case 3:
                bindTargetId = (String) value;
                break;
            case 4:
                deviceId = (Long) value;
                break;
            case 5:
                devServId = (Integer) value;
                break;
            case 6:
                bindStatus = (Integer) value;
                break;
            default:
                break;
        }
    }
}
