/*
 * Request for loginWithToken, naming the domain, app key, device id and secretToken. decode maps
 * field indices 1 to 4 onto them and skips any other index without error.
 */
package com.alibaba.wukong.idl.auth.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class TokenLoginModel implements Decodable {
    @FieldIndex(1)
    public String domain;
    @FieldIndex(2)
    public String appKey;
    @FieldIndex(3)
    public String deviceId;
    @FieldIndex(4)
    public String secretToken;

    /**
     * Each call sets at most one field, so a full decode takes one call per index received.
     */
    @Override
    public void decode(int index, Object val) {
        switch (index) {
        case 1:
            domain = (String)val;
            break;
        case 2:
            appKey = (String)val;
            break;
        case 3:
            deviceId = (String)val;
            break;
        case 4:
            secretToken = (String)val;
            break;
        default:
            break;
        }
    }
}
