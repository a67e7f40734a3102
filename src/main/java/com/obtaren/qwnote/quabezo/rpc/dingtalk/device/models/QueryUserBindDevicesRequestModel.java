/*
 * Request for queryUserBindDevices; it carries only a requestId, so the model itself names no
 * user.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class QueryUserBindDevicesRequestModel implements Decodable {

    @FieldIndex(1)
    public String requestId;//唯一请求id

    @Override
    public void decode(int index, Object value) {
        switch (index){
            case 1:
                requestId =(String)value;
                break;
            default:
                break;
        }
    }
}
