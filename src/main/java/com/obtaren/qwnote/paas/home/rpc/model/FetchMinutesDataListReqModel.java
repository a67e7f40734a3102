/*
 * Holds a paged request for the minutes data list. decode fills each field by its FieldIndex, and
 * toString prints all four fields for logging.
 */
package com.obtaren.qwnote.paas.home.rpc.model;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class FetchMinutesDataListReqModel implements Decodable {

    /** 分页大小 */
    @FieldIndex(1)
    public Integer pageSize;

    /** 分页偏移量 */
    @FieldIndex(2)
    public String offset;

    /** 归属条件标识 */
    @FieldIndex(3)
    public String belongingConditionId;

    /** 来源标识列表 */
    @FieldIndex(4)
    public List<String> sourceConditionIdList;

    /**
     * Fields that are never decoded stay null, and indexes outside 1 to 4 are ignored.
     */
    @Override
    public void decode(int index, Object value) {
        switch (index) {
            case 1:
                pageSize = (Integer) value;
                break;
            case 2:
                offset = (String) value;
                break;
            case 3:
                belongingConditionId = (String) value;
                break;
            case 4:
                // The list cast is unchecked, so the element types are not verified here; a
                // non-String element fails only when it is read.
                sourceConditionIdList = (List<String>) value;
                break;
            default:
                break;
        }
    }

    /**
     * String fields are printed in single quotes, and null fields print as null.
     */
    @Override
    public String toString() {
        return "FetchMinutesDataListReqModel{" +
                "pageSize=" + pageSize +
                ", offset='" + offset + '\'' +
                ", belongingConditionId='" + belongingConditionId + '\'' +
                ", sourceConditionIdList=" + sourceConditionIdList +
                '}';
    }
}
