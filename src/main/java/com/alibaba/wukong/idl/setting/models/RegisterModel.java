/*
 * Decoded register result holding raw cloud-setting bytes at index 1 and a business error code at
 * index 4. Indices 2 and 3 have no field, and decode ignores them.
 */
package com.alibaba.wukong.idl.setting.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class RegisterModel implements Decodable {
    @FieldIndex(1)
    public byte[] cloudSettingBytes;

    @FieldIndex(4)
    public Integer bizErrorCode;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                cloudSettingBytes = (byte[]) value;
                break;
            case 4:
                bizErrorCode = (Integer) value;
                break;
        }
    }
}
