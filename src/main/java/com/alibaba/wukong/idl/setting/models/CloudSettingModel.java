/*
 * Decoded single cloud setting, identified by domain, open id, module and key, and carrying its
 * value, effect scope and version. decode maps field indices 1 to 7 onto these fields in
 * declaration order.
 */
package com.alibaba.wukong.idl.setting.models;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * 云设置model
 *
 */
public final class CloudSettingModel implements Decodable {
    /**
     * 域ID
     */
    @FieldIndex(1)
    public String domainId;
    /**
     * 开放ID
     */
    @FieldIndex(2)
    public Long openId;
    /**
     * 模块名
     */
    @FieldIndex(3)
    public String moduleName;
    /**
     * key值
     */
    @FieldIndex(4)
    public String key;
    /**
     * value值
     */
    @FieldIndex(5)
    public String settingValue;
    /**
     * 生效范围
     */
    @FieldIndex(6)
    public Integer effectScope;
    /**
     * 版本号
     */
    @FieldIndex(7)
    public Long version;

    @Override
    public void decode(int index, Object value) {
        // There is no default branch, so an index outside 1 to 7 matches nothing and leaves the
        // object unchanged. A value whose runtime type does not match the field's boxed type
        // throws ClassCastException.
        switch (index) {
            case 1:
                this.domainId = (String) value;
                break;
            case 2:
                this.openId = (Long) value;
                break;
            case 3:
                this.moduleName = (String) value;
                break;
            case 4:
                this.key = (String) value;
                break;
            case 5:
                this.settingValue = (String) value;
                break;
            case 6:
                this.effectScope = (Integer) value;
                break;
            case 7:
                this.version = (Long) value;
                break;
        }
    }

}
