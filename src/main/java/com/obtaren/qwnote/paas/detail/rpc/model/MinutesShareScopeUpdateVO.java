/*
 * Describes one collaboration option: a share scope, the default collaborator role for it and the
 * sub-resources preselected with it.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

/**
 * 协作方式选项
 */
public final class MinutesShareScopeUpdateVO implements Decodable {
    @FieldIndex(1)
    public Integer scope;	// 共享范围
    @FieldIndex(4)
    public String defaultRoleCode;	// 协作者默认权限
    @FieldIndex(19)
    public List<String> defaultSelectedSubResourceIds;

    @Override
    public void decode(int _fieldId, Object _value) {
        switch (_fieldId) {
            case 1:
                scope = (Integer)_value;
                break;
            case 4:
                defaultRoleCode = (String)_value;
                break;
            case 19:
                defaultSelectedSubResourceIds = (List<String>)_value;
                break;
        }
    }
}
