/*
 * Pairs an avatar type with an avatar value, both Strings, which decode fills from indexes 1 and
 * 2.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class DeviceAvatarModel implements Decodable {

    @FieldIndex(1)
    public String avatarType;

    @FieldIndex(2)
    public String avatar;

    @Override
    public void decode(int index, Object value) {
        switch (index){
            case 1:
                avatarType = (String)value;
                break;
            case 2:
                avatar = (String)value;
                break;
            // Any other index leaves both fields unchanged.
            default:
                break;
        }
    }
}
