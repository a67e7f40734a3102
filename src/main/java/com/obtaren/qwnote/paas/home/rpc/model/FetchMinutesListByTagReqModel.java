/*
 * Holds a paged request for minutes filtered by a tag id and a list of source ids. decode fills
 * each field by its FieldIndex, and toString prints them all for logging.
 */
package com.obtaren.qwnote.paas.home.rpc.model;

import java.util.List;

import app.codec.Decodable;
import app.codec.FieldIndex;

public final class FetchMinutesListByTagReqModel implements Decodable {
    /** 分页大小 */
    @FieldIndex(1)
    public Integer pageSize;
    /** 分页偏移量 */
    @FieldIndex(2)
    public String offset;

    /**
     * The tag id goes in the place of the belonging condition that the general list request uses
     * at index 3.
     */
    @FieldIndex(3)
    public String tagId;

    @FieldIndex(4)
    public List<String> sourceConditionIdList;

    /**
     * Indexes outside 1 to 4 are ignored, and fields that are never decoded stay null.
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
                tagId = (String) value;
                break;
            case 4:
                // This cast is unchecked, so a list holding non-String elements fails only when an
                // element is read.
                sourceConditionIdList = (List<String>) value;
                break;
            default:
                break;
        }
    }

    /**
     * The string fields are printed in single quotes, and null fields print as null.
     */
    @Override
    public String toString() {
        return "FetchMinutesListByTagReqModel{" +
                "pageSize=" + pageSize +
                ", offset='" + offset + '\'' +
                ", tagId='" + tagId + '\'' +
                ", sourceConditionIdList=" + sourceConditionIdList +
                '}';
    }
}
