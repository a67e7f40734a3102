/*
 * Request for the alogin call, filled by the codec through decode with values keyed by the
 * annotated field indices 1 to 7.
 */
package com.alibaba.wukong.idl.auth.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class AdvancedLoginModel implements Decodable {
    @FieldIndex(1)
    public String domain;
    @FieldIndex(2)
    public String appKey;
    @FieldIndex(3)
    public Long openId;
    @FieldIndex(4)
    public String nonce;
    @FieldIndex(5)
    public Long timestamp;
    @FieldIndex(6)
    public String signature;
    @FieldIndex(7)
    public String deviceId;

    @Override
    public void decode(int index, Object val) {
        switch (index) {
        case 1:
            domain = (String)val;
            break;
        case 2:
            appKey = (String)val;
            break;
        // Indices 3 and 5 must arrive as Long values, and any other type fails the cast.
        case 3:
            openId = (Long)val;
            break;
        case 4:
            nonce = (String)val;
            break;
        case 5:
            timestamp = (Long)val;
            break;
        case 6:
            signature = (String)val;
            break;
        case 7:
            deviceId = (String)val;
            break;
        // An unknown index changes nothing.
        default:
            break;
        }
    }
}
