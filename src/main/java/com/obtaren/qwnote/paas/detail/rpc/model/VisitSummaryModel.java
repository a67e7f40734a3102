/*
 * Holds a visit summary for decoding: decode takes a field index and a value, and the switch
 * stores the value in the field whose FieldIndex matches, casting it to that field's type.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import app.codec.Decodable;
import app.codec.FieldIndex;

import java.io.Serializable;
import java.util.List;

/**
 * 访问摘要
 */
public final class VisitSummaryModel implements Decodable, Serializable {

    /**
     * 访问总数
     */
    @FieldIndex(1)
    public Integer totalCount;

    /**
     * 头像
     */
    @FieldIndex(2)
    public List<AvatarInfoModel> displayAvatars;

    /**
     * 是否有访问记录
     */
    @FieldIndex(3)
    public Boolean hasVisitRecord;

    @Override
    public void decode(int i, Object o) {
        // Indexes other than 1 to 3 reach default and are ignored. A value of the wrong type
        // throws ClassCastException.
        switch (i) {
            case 1:
                this.totalCount = (Integer) o;
                break;
            case 2:
                this.displayAvatars = (List<AvatarInfoModel>) o;
                break;
            case 3:
                this.hasVisitRecord = (Boolean) o;
                break;
            default:
                break;
        }
    }


}
