/*
 * Reports a resource's current sharing settings, including password and expiry, along with the
 * collaboration options the caller may switch to. It holds the same settings as
 * MinutesSaveShareScopeRequest, but with ids three lower: scope is id 2 here and id 5 there.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * 共享范围信息
 */
public final class MinutesShareScopeV2VO implements Decodable {
    /**
     * Numbering starts at 2, so decode drops id 1.
     */
    @FieldIndex(2)
    public Integer scope;	// 共享范围
    @FieldIndex(3)
    public String roleCode;	// 默认权限
    @FieldIndex(4)
    public Integer orgOpenScope;	// 组织共享范围
    @FieldIndex(5)
    public Boolean canSearch;	// 是否可被搜索
    @FieldIndex(6)
    public Boolean canRecommend;	// 能否被推荐
    @FieldIndex(7)
    public Boolean requirePassword;	// 是否要求输入密码
    @FieldIndex(8)
    public String password;	// 密码
    @FieldIndex(9)
    public Long expireAt;	// 过期时间
    @FieldIndex(10)
    public Integer expireDays;	// 过期天数
    @FieldIndex(11)
    public List<MinutesShareScopeUpdateVO> updateOptions;	// 更新选项

    /**
     * Each id from 2 to 11 sets one field. updateOptions must arrive as a List of already-decoded
     * MinutesShareScopeUpdateVO objects, though the cast checks only the List itself.
     */
    @Override
    public void decode(int _fieldId, Object _value) {
        switch (_fieldId) {
            case 2:
                scope = (Integer)_value;
                break;
            case 3:
                roleCode = (String)_value;
                break;
            case 4:
                orgOpenScope = (Integer)_value;
                break;
            case 5:
                canSearch = (Boolean)_value;
                break;
            case 6:
                canRecommend = (Boolean)_value;
                break;
            case 7:
                requirePassword = (Boolean)_value;
                break;
            case 8:
                password = (String)_value;
                break;
            case 9:
                expireAt = (Long)_value;
                break;
            case 10:
                expireDays = (Integer)_value;
                break;
            case 11:
                updateOptions = (List<MinutesShareScopeUpdateVO>)_value;
                break;
        }
    }
}
