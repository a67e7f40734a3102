/*
 * Query for getProductConfig that names a product by devServId and pk, the same pair
 * DeviceConfigModel carries at indexes 1 and 2.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class ProductConfigQuery implements Decodable{

    @FieldIndex(1)
    public Integer devServId;
    @FieldIndex(2)
    public String pk;

    @Override
    public void decode(int index, Object value) {
        switch (index){
            case 1:
                devServId = (Integer)value;
                break;
            case 2:
                pk = (String)value;
                break;
            // Other indexes are ignored.
            default:
                break;
        }
    }
}
