/*
 * Request for refreshToken, decoded field by field like the other models, with value equality over
 * its string fields.
 */
package com.alibaba.wukong.idl.auth.models;

import android.text.TextUtils;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class RefreshTokenModel implements Decodable {
    // refresh token
    @FieldIndex(1)
    public String  refreshToken;
    @FieldIndex(2)
    public String  appKey;
    @FieldIndex(3)
    public String  deviceId;
    /**
     * Boxed, so an unsent flag is null.
     */
    @FieldIndex(4)
    public Boolean tempTokenSupport;

    @Override
    public void decode(int index, Object val) {
        switch (index) {
        case 1:
            refreshToken = (String)val;
            break;
        case 2:
            appKey = (String)val;
            break;
        case 3:
            deviceId = (String)val;
            break;
        case 4:
            tempTokenSupport = (Boolean)val;
            break;
        default:
            break;
        }
    }

    /**
     * Two models are equal when refreshToken, appKey and deviceId all match under
     * TextUtils.equals, where two nulls count as equal. tempTokenSupport plays no part, so models
     * that differ only in that flag compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean eq = false;
        if (obj == null || !(obj instanceof RefreshTokenModel)) {
            return eq;
        }
        if (obj == this) {
            return true;
        }
        RefreshTokenModel refresh = (RefreshTokenModel)obj;
        return TextUtils.equals(this.refreshToken, refresh.refreshToken)
                && TextUtils.equals(this.appKey, refresh.appKey)
                && TextUtils.equals(this.deviceId, refresh.deviceId);
    }
}
