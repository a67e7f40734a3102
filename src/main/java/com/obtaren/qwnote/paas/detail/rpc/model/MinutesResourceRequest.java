/*
 * Carries a resource id within a company, together with its resource type, business type,
 * online-edit flag and scene code, each filled by its own decode call.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class MinutesResourceRequest implements Decodable {
    @FieldIndex(1)
    public String corpId;	// 公司id
    @FieldIndex(2)
    public String resourceId;	// 资源id
    @FieldIndex(3)
    public Integer resourceType;	// 资源类型
    @FieldIndex(4)
    public Integer bizType;	// 业务类型
    @FieldIndex(5)
    public Boolean onlineEdit;	// 是否是在线编辑
    @FieldIndex(6)
    public Integer sceneCode;

    /**
     * Maps ids 1 to 6 onto the fields with one cast each and ignores any other id. onlineEdit is a
     * Boolean, so it stays null rather than false if id 5 never arrives.
     */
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
                onlineEdit = (Boolean)_value;
                break;
            case 6:
                sceneCode = (Integer)_value;
                break;
        }
    }
}
