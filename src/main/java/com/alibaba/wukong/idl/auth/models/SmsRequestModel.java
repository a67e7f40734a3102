/*
 * One request shape serves both sendLoginSms and loginBySms of the authentication service. decode
 * fills its seven string fields by index.
 */
package com.alibaba.wukong.idl.auth.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class SmsRequestModel implements Decodable {
    @FieldIndex(1)
    public String            org;
    @FieldIndex(2)
    public String            domain;
    @FieldIndex(3)
    public String            appKey;
    @FieldIndex(4)
    public String            appSecret;
    @FieldIndex(5)
    public String            mobile;
    @FieldIndex(6)
    public String            code;
    @FieldIndex(7)
    public String            deviceId;

    /**
     * Every index from 1 to 7 expects a String, so any other value type throws ClassCastException;
     * indices outside that range are ignored.
     */
    @Override
    public void decode(int index, Object val) {
        switch (index) {
        case 1:
            org = (String)val;
            break;
        case 2:
            domain = (String)val;
            break;
        case 3:
            appKey = (String)val;
            break;
        case 4:
            appSecret = (String)val;
            break;
        case 5:
            mobile = (String)val;
            break;
        case 6:
            code = (String)val;
            break;
        case 7:
            deviceId = (String)val;
            break;
        default:
            break;
        }
    }
}
