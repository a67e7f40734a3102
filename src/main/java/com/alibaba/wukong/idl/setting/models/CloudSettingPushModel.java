/*
 * Decoded push carrying a batch of cloud settings and the newest version number. decode assigns
 * index 1 to the list and index 2 to the version.
 */
package com.alibaba.wukong.idl.setting.models;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * 云设置推送model
 *
 */
public final class CloudSettingPushModel implements Decodable {
    /**
     * 云设置
     */
    @FieldIndex(1)
    public List<CloudSettingModel> cloudSettings;
    /**
     * 最新的版本号
     */
    @FieldIndex(2)
    public Long latestVersion;

    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                // This is an unchecked cast, so elements are only type-checked when they are read.
                this.cloudSettings = (List<CloudSettingModel>) value;
                break;
            case 2:
                this.latestVersion = (Long) value;
                break;
        }
    }
}
