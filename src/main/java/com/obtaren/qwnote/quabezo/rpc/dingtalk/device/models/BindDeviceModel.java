/*
 * Holds the result of a bind-and-activate call. decode fills the five indexed fields by their
 * FieldIndex number, while hardwareEdition has no index and no case.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models;

import java.util.Map;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class BindDeviceModel implements Decodable{

    @FieldIndex(1)
    public Long uid;
    @FieldIndex(2)
    public Integer devId;
    @FieldIndex(3)
    public String url;
    @FieldIndex(4)
    public String activeCode;
    @FieldIndex(5)
    public Map<String,String> extInfo;
    //不参与解码
    public String hardwareEdition;

    @Override
    public void decode(int index, Object value) {
        switch (index){
            case 1:
                uid = (Long)value;
                break;
            case 2:
                devId = (Integer)value;
                break;
            case 3:
                url = (String)value;
                break;
            case 4:
                activeCode = (String)value;
                break;
            case 5:
                // Unchecked cast: the map's entries are not checked here, so a non-String key or
                // value fails only later, when it is read as a String.
                extInfo = (Map<String,String>)value;
                break;
            default:
                break;
        }
    }
}
