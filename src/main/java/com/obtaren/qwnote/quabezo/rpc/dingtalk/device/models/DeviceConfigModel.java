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
    public void decode(int i, Object obj) {
        // A value of the wrong type for its index throws ClassCastException, while a null value
        // clears the field. Example: decode(3, Boolean.TRUE) sets oneDevice to true.
        switch (i){
            case 1:
                devServId = (Integer)obj;
                break;
            case 2:
                pk = (String)obj;
                break;
            case 3:
                oneDevice = (Boolean)obj;
                break;
            case 4:
                ability = (Integer)obj;
                break;
            case 5:
                bindType = (String)obj;
                break;
            case 6:
                connectType = (String)obj;
                break;
            case 7:
                dn = (String)obj;
                break;
            case 8:
                imageUrl = (String)obj;
                break;
            case 9:
                deviceType = (String)obj;
                break;
            case 10:
                productName = (String)obj;
                break;
            case 11:
                ext = (String)obj;
                break;
            case 12:
                bindTargetType = (Integer)obj;
                break;
            case 13:
                productAvator = (String)obj;
                break;
            case 14:
                productExtProps = (String)obj;
                break;
            // Indexes outside 1 to 14 fall through here and change nothing.
            default:
                break;
        }
    }
}
