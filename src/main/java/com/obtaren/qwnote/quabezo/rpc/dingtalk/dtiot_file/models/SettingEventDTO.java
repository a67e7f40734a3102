/*
 * Holds a setting event as a subtype string plus a SettingDTO. decode casts each value into the
 * field with the same @FieldIndex, and a value of the wrong type throws ClassCastException.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models;

import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.models.SettingDTO;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class SettingEventDTO implements Decodable {
    @FieldIndex(1)
    public String subType;
    @FieldIndex(2)
    public SettingDTO setting;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                this.subType = (String)value;
                break;
            case 2:
                this.setting = (SettingDTO)value;
                break;
            default:
                break;
        }
    }
}
