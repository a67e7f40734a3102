/*
 * Holds a bind-and-activate request as public fields, each tagged with a FieldIndex from 1 to 12.
 * decode writes one field per call, choosing it by that same number, so each case must keep the
 * number of its field's annotation.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class BindAndActiveModel implements Decodable {

    @FieldIndex(1)
    public String corpId;//组织id

    @FieldIndex(2)
    public String deviceType;//设备类型

    /**
     * Raw bytes; decode stores the very array reference it receives, without copying it.
     */
    @FieldIndex(3)
    public byte[] activeInfo;//激活信息

    @FieldIndex(4)
    public String desc;//备注

    @FieldIndex(5)
    public String nick;//昵称

    @FieldIndex(6)
    public Integer devServid;//设备服务id

    @FieldIndex(7)
    public Long orgid;

    @FieldIndex(8)
    public String deviceMac;//mac地址

    @FieldIndex(9)
    public Boolean noCheckAdmin;//不校验管理员

    @FieldIndex(10)
    public Integer bindTargetType;//绑定对象类型

    @FieldIndex(11)
    public String bindTargetId;//绑定对象id

    @FieldIndex(12)
    public String from;//发起调用的系统

    @Override
    public void decode(int index, Object value) {
        // Each case casts value to the field's declared type: a null value sets the field to null, and
        // an object of another type throws ClassCastException. For example, decode(6, 42) stores
        // Integer 42 in devServid.
        switch (index) {
            case 1:
                corpId = ((String) value);
                break;
            case 2:
                deviceType = ((String) value);
                break;
            case 3:
                activeInfo = ((byte[]) value);
                break;
            case 4:
                desc = ((String) value);
                break;
            case 5:
                nick = ((String) value);
                break;
            case 6:
                devServid = ((Integer) value);
                break;
            case 7:
                orgid = ((Long) value);
                break;
            case 8:
                deviceMac = ((String) value);
                break;
            case 9:
                noCheckAdmin = ((Boolean) value);
                break;
            case 10:
                bindTargetType = ((Integer) value);
                break;
            case 11:
                bindTargetId = (String) value;
                break;
            case 12:
                from = (String) value;
                break;
            // Indexes outside 1 to 12 are ignored and change no field.
            default:
                break;
        }
    }
}
