/*
 * Describes how a resource's sharing should be set. It covers the access scope, default role,
 * organisation scope, search and recommendation flags, password protection, expiry as a timestamp
 * or a day count, and the sub-resource ids for the role. Every field is a boxed or reference type,
 * so any setting absent from the payload remains null rather than taking a default.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MinutesSaveShareScopeRequest implements Decodable {
    @FieldIndex(1)
    public String corpId;
    @FieldIndex(2)
    public String resourceId;
    @FieldIndex(3)
    public Integer resourceType;
    @FieldIndex(4)
    public Integer bizType;	// 分享资源业务类型
    @FieldIndex(5)
    public Integer scope;
    @FieldIndex(6)
    public String roleCode;
    @FieldIndex(7)
    public Integer orgOpenScope;	// 分享资源给企业的范围
    @FieldIndex(8)
    public Boolean canSearch;
    @FieldIndex(9)
    public Boolean canRecommend;
    @FieldIndex(10)
    public Boolean requirePassword;
    @FieldIndex(11)
    public String password;
    @FieldIndex(12)
    public Long expireAt;
    @FieldIndex(13)
    public Integer expireDays;
    @FieldIndex(14)
    public List<String> roleSubResourceIds;

    @Override
    public void decode(int _fieldId, Object _value) {
        switch (_fieldId) {
            case 1:
                corpId = (String)_value;
                break;
            case 2:
                resourceId = (String)_value;
                break;
            case 3:
                resourceType = (Integer)_value;
                break;
            case 4:
                bizType = (Integer)_value;
                break;
            case 5:
                scope = (Integer)_value;
                break;
            case 6:
                roleCode = (String)_value;
                break;
            case 7:
                orgOpenScope = (Integer)_value;
                break;
            case 8:
                canSearch = (Boolean)_value;
                break;
            case 9:
                canRecommend = (Boolean)_value;
                break;
            case 10:
                requirePassword = (Boolean)_value;
                break;
            case 11:
                password = (String)_value;
                break;
            case 12:
                expireAt = (Long)_value;
                break;
            case 13:
                expireDays = (Integer)_value;
                break;
            case 14:
                // The cast to List<String> only checks that the value is a List. Element types are
                // erased at runtime, so a list holding non-strings passes here and fails later,
                // when an element is read as a String.
                roleSubResourceIds = (List<String>)_value;
                break;
        }
    }
}
