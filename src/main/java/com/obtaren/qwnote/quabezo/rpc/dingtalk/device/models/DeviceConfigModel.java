/*
 * Holds a product configuration returned by getProductConfig: fourteen public fields with
 * FieldIndex 1 to 14, filled one at a time by decode. The case numbers must stay in step with the
 * annotations, or a value lands in the wrong field or fails its cast.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class DeviceConfigModel implements Decodable {

    @FieldIndex(1)
    public Integer devServId;
    @FieldIndex(2)
    public String pk;
    @FieldIndex(3)
    public Boolean oneDevice;
    @FieldIndex(4)
    public Integer ability;
    @FieldIndex(5)
    public String bindType;
    @FieldIndex(6)
    public String connectType;
    @FieldIndex(7)
    public String dn;
    @FieldIndex(8)
    public String imageUrl;
    @FieldIndex(9)
    public String deviceType;
    @FieldIndex(10)
    public String productName;

    /**
     * Kept as a raw String; this class does not parse it.
     */
    @FieldIndex(11)
    public String ext;

    @FieldIndex(12)
    public Integer bindTargetType;

    @FieldIndex(13)
    public String productAvator;

    /**
     * Also kept as a raw String and never parsed here.
     */
    @FieldIndex(14)
    public String productExtProps;

    @Override
    public void decode(int index, Object value) {
        // A value of the wrong type for its index throws ClassCastException, while a null value
        // clears the field. Example: decode(3, Boolean.TRUE) sets oneDevice to true.
        switch (index){
            case 1:
                devServId = (Integer)value;
                break;
            case 2:
                pk = (String)value;
                break;
            case 3:
                oneDevice = (Boolean)value;
                break;
            case 4:
                ability = (Integer)value;
                break;
            case 5:
                bindType = (String)value;
                break;
            case 6:
                connectType = (String)value;
                break;
            case 7:
                dn = (String)value;
                break;
            case 8:
                imageUrl = (String)value;
                break;
            case 9:
                deviceType = (String)value;
                break;
            case 10:
                productName = (String)value;
                break;
            case 11:
                ext = (String)value;
                break;
            case 12:
                bindTargetType = (Integer)value;
                break;
            case 13:
                productAvator = (String)value;
                break;
            case 14:
                productExtProps = (String)value;
                break;
            // Indexes outside 1 to 14 fall through here and change nothing.
            default:
                break;
        }
    }
}
