/*
 * Describes one bound device as listed in QueryUserBindDevicesResultModel: 24 indexed fields
 * covering timestamps, owner and org ids, identity, binding, properties, avatars and online state.
 * decode assigns one field per call by index, including two nested lists of DevicePropertyModel
 * and DeviceAvatarModel.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class DeviceModel implements Decodable {

    /**
     * gmtCreate and gmtModified are Long values stored as received; this class does not convert
     * them.
     */
    @FieldIndex(1)
    public Long gmtCreate;
    @FieldIndex(2)
    public Long gmtModified;
    @FieldIndex(3)
    public Long orgId;//公司id
    @FieldIndex(4)
    public String sn;//序列号
    @FieldIndex(5)
    public String desc;//备注
    @FieldIndex(6)
    public Integer status; //状态
    @FieldIndex(7)
    public Long creatorUid;//创建者
    @FieldIndex(8)
    public Long lastModifierUid;//最后一次修改者
    @FieldIndex(9)
    public Long deviceUid;//设备绑定用户uid
    @FieldIndex(10)
    public String corpId;//授权企业id
    @FieldIndex(11)
    public String deviceNick;//设备昵称
    @FieldIndex(12)
    public Integer devServId;//服务标识id
    @FieldIndex(13)
    public String environmentInfo;//环境信息
    /**
     * deviceId is an Integer here. DeviceUnBindRequestModel, ReportDeviceBindStatusRequestModel
     * and UpdateDevicePropertiesRequestModel take deviceId as a Long, so passing it on needs a
     * widening conversion.
     */
    @FieldIndex(14)
    public Integer deviceId;//设备id
    @FieldIndex(15)
    public String deviceType;//设备类型
    @FieldIndex(16)
    public Integer bindTargetType;
    @FieldIndex(17)
    public String deviceMac;
    @FieldIndex(18)
    public List<DevicePropertyModel> deviceProperties;
    @FieldIndex(19)
    public String deviceSecret;
    @FieldIndex(20)
    public Integer bindStatus;
    @FieldIndex(21)
    public String avatar;
    @FieldIndex(22)
    public String productionImage;
    @FieldIndex(23)
    public List<DeviceAvatarModel> deviceAvatars;
    @FieldIndex(24)
    public Integer onlineStatus;
    /**
     * 硬件版本信息
     */
    public String hardwareEdition;

    /**
     * Each call sets at most one field, so filling a whole object takes one call per index; fields
     * whose index never arrives stay null.
     */
    @Override
    public void decode(int index, Object value) {
        switch (index){
            case 1:
                gmtCreate = (Long)value;
                break;
            case 2:
                gmtModified = (Long)value;
                break;
            case 3:
                orgId = (Long)value;
                break;
            case 4:
                sn = (String)value;
                break;
            case 5:
                desc = (String)value;
                break;
            case 6:
                status = (Integer)value;
                break;
            case 7:
                creatorUid = (Long)value;
                break;
            case 8:
                lastModifierUid = (Long)value;
                break;
            case 9:
                deviceUid = (Long)value;
                break;
            case 10:
                corpId = (String)value;
                break;
            case 11:
                deviceNick = (String)value;
                break;
            case 12:
                devServId = (Integer)value;
                break;
            case 13:
                environmentInfo = (String)value;
                break;
            case 14:
                deviceId = (Integer)value;
                break;
            case 15:
                deviceType = (String)value;
                break;
            case 16:
                bindTargetType = (Integer)value;
                break;
            case 17:
                deviceMac = (String)value;
                break;
            case 18:
                // Unchecked generic cast: only the List type is checked, so a list holding other
                // element types passes here and throws ClassCastException later, when an element
                // is read as DevicePropertyModel.
                deviceProperties = (List<DevicePropertyModel>)value;
                break;
            case 19:
                deviceSecret = (String)value;
                break;
            case 20:
                bindStatus = (Integer)value;
                break;
            case 21:
                avatar = (String)value;
                break;
            case 22:
                productionImage = (String)value;
                break;
            case 23:
                // Same unchecked list cast as index 18, this time for DeviceAvatarModel elements.
                deviceAvatars = (List<DeviceAvatarModel>)value;
                break;
            case 24:
                onlineStatus = (Integer)value;
                break;
            // hardwareEdition has no index and no case, so decode never sets it; indexes above 24
            // are ignored.
            default:
                break;
        }
    }
}
