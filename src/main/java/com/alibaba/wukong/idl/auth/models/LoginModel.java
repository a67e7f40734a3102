/*
 * Login request holding organisation, domain, app and open-account credentials, a device id and a
 * withRegister flag. decode assigns each value by its @FieldIndex number.
 */
package com.alibaba.wukong.idl.auth.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class LoginModel implements Decodable {
    @FieldIndex(1)
    public String org;
    @FieldIndex(2)
    public String domain;
    @FieldIndex(3)
    public String appKey;
    @FieldIndex(4)
    public String appSecret;
    @FieldIndex(5)
    public Long openId;
    @FieldIndex(6)
    public String openSecret;
    @FieldIndex(7)
    public String  deviceId;
    @FieldIndex(8)
    public Boolean withRegister;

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
            openId = (Long)val;
            break;
        case 6:
            openSecret = (String)val;
            break;
        case 7:
            deviceId = (String)val;
            break;
        // withRegister is a boxed Boolean, so a field never sent stays null rather than false.
        case 8:
            withRegister = (Boolean)val;
            break;
        // Indices beyond 8 fall through here and are dropped.
        default:
            break;
        }
    }
}
