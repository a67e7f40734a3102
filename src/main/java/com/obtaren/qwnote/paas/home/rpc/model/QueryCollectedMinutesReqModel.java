/*
 * Holds a paged request for collected minutes: page size, offset and source ids. decode fills each
 * field by its FieldIndex, and toString prints all three.
 */
package com.obtaren.qwnote.paas.home.rpc.model;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class QueryCollectedMinutesReqModel implements Decodable {

    @FieldIndex(1)
    public Integer pageSize;

    @FieldIndex(2)
    public String offset;

    /** 来源标识列表 */
    @FieldIndex(3)
    public List<String> sourceConditionIdList;

    /**
     * Only indexes 1 to 3 are used here; the list cast is unchecked, so the element types are not
     * checked.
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
                sourceConditionIdList = (List<String>) value;
                break;
            default:
                break;
        }
    }

    /**
     * Null fields print as null, and string fields appear in single quotes.
     */
    @Override
    public String toString() {
        return "QueryCollectedMinutesReqModel{" +
                "pageSize=" + pageSize +
                ", offset='" + offset + '\'' +
                ", sourceConditionIdList=" + sourceConditionIdList +
                '}';
    }
}
